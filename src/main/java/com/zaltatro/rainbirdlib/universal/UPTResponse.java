/*
 * Decodes device replies in the upgrade exchange into public fields. RCPAckNakResponse reads an
 * ack or nak code, the message code it refers to and a blob id. RCPCRCCheckQueryResponse turns a
 * status byte into complete and success flags. The constructors set the defaults that the fields
 * keep until response is called.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;

public class UPTResponse {

    public class RCPAckNakResponse {

        public boolean ackOK;
        public RCPMessage message;
        public int blobID;

        public RCPAckNakResponse () {
            ackOK = true;
            message = RCPMessage.RCP_ACK;
            blobID = -1;
        }

        public void response (byte[] dataIn) {

            // wrap uses the default big-endian order, so blobID comes from bytes 3 to 6 with the
            // most significant byte first; a reply shorter than 7 bytes throws
            // BufferUnderflowException.
            ByteBuffer rcpResponse = ByteBuffer.wrap (dataIn);

            // Only the NACK code clears ackOK, and nothing sets it back to true, so once a nak is
            // read on an instance the flag stays false.
            if (rcpResponse.get() == RCPMessage.RCP_NACK.getValue())
                ackOK = false;

            message = RCPMessage.fromValue (rcpResponse.get());

            rcpResponse.get(); // skip unused byte

            blobID = rcpResponse.getInt();
        }
    }

    public class RCPCRCCheckQueryResponse {

        boolean complete;
        boolean success;

        private final byte CRC_OK = 0;
        private final byte CRC_DONE_AND_FAILED = 1;

        public RCPCRCCheckQueryResponse () {
            complete = false;
            success = false;
        }

        public void response (byte[] dataIn) {

            ByteBuffer rcpResponse = ByteBuffer.wrap (dataIn);

            rcpResponse.get(); // skip leading byte

            byte responseValue = rcpResponse.get();

            // Byte 1 decides the outcome: 0 means the check finished and passed, 1 means it
            // finished and failed, and any other value means it is still running.
            if (responseValue == CRC_OK) {
                complete = true;
                success = true;
            } else if (responseValue == CRC_DONE_AND_FAILED) {
                complete = true;
                success = false;
            } else {
                complete = false;
                success = false;
            }
        }
    }
}
