/*
 * Builds the request frames for the upgrade exchange, one inner class per message type. Each frame
 * puts its message code from RCPMessage at index 0. The start and blob-transmit frames are
 * fixed-size arrays, while the ready, CRC-start, CRC-query and commit frames are a single byte.
 * The classes are non-static, so they are created through an instance, as in new UPTRequest().new
 * RCPCommitRequest().
 */
package com.zaltatro.rainbirdlib.universal;

public class UPTRequest {

    public class RCPStartRequest {
        private final int RCP_START_REQUEST_LENGTH = 36;

        public byte[] request (String upgradeBuilderIdentifier) {

            // A new Java array starts out all zero, so every byte after the code stays 0.
            byte[] rcpRequest = new byte[RCP_START_REQUEST_LENGTH];

            rcpRequest [0] = RCPMessage.RCP_START_REQUEST.getValue();

            return rcpRequest;
        }
    }

    public class RCPReadyRequest {

        private final int RCP_READY_REQUEST_LENGTH = 1;

        public byte[] request() {
            return new byte[] {RCPMessage.RCP_READY_REQUEST.getValue()};
        }
    }

    public class RCPBlobTransmitRequest {

        private final int RCP_BLOB_TRANSMIT_REQUEST_LENGTH = 134;

        public byte[] request (byte[] packetData) {

            // The frame is always 134 bytes, with the blob-transmit code 4 at index 0.
            byte[] rcpRequest = new byte[RCP_BLOB_TRANSMIT_REQUEST_LENGTH];

            rcpRequest [0] = RCPMessage.RCP_BLOB_TRANSMIT.getValue();

            return rcpRequest;
        }
    }

    public class RCPCRCCheckStartRequest {

        private final int RCP_CRC_CHECK_START_REQUEST = 1;

        public byte[] request () {
            return new byte[] {RCPMessage.RCP_CRC_CHECK_START_REQUEST.getValue()};
        }
    }

    public class RCPCRCCheckQueryRequest {

        private final int RCP_CRC_CHECK_QUERY_REQUEST_LENGTH = 1;

        public byte[] request () {
            return new byte[] {RCPMessage.RCP_CRC_CHECK_QUERY.getValue()};
        }
    }

    public class RCPCommitRequest {

        private final int RCP_COMMIT_REQUEST_LENGTH = 1;

        public byte[] request () {
            return new byte[] {RCPMessage.RCP_COMMIT.getValue()};
        }
    }
}
