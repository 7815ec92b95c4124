package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UniversalMessage {
    /**
     * Static and not synchronized, so it is shared by every message. It is pre-incremented, so the
     * first message gets 1, and it wraps from 32767 to -32768.
     */
    private static short sequenceNumber = 0;
    private final int UNIVERSAL_MESSAGE_LENGTH = 24;
    private final byte VERSION = 0x20;
    private final byte DESTINATION_ADDRESS_SUFFIX = 0xC;
    private final byte TOPIC = 0;
    private final byte SIP_TRANSPORT_PROTOCOL = 5;
    byte[] blockData = null;

    public UniversalMessage(UniversalPayloadType payloadType, byte[] universalPayload) {
        // Total size is a 24-byte header plus the payload; a null payload throws
        // NullPointerException.
        blockData = new byte[UNIVERSAL_MESSAGE_LENGTH + universalPayload.length];
        ByteBuffer bleBuffer = ByteBuffer.wrap(blockData);
        // Little-endian order for all multi-byte fields, so the short 0x000C is written as 0C 00.
        bleBuffer.order(ByteOrder.LITTLE_ENDIAN);

        bleBuffer.put(VERSION);
        bleBuffer.put((byte)0); // Reserved
        bleBuffer.putShort(++sequenceNumber);
        bleBuffer.put((byte)1); // Priority
        bleBuffer.put((byte)1); // RPCE (RemoteProcedureCallEnvelope type) NoCredential  (No security credential is present.)

        // Checksums are written as zero and not computed here.
        bleBuffer.putInt(0); // Safe checksum
        bleBuffer.putShort(DESTINATION_ADDRESS_SUFFIX);
        bleBuffer.putInt(0); // Block checksum
        bleBuffer.put(SIP_TRANSPORT_PROTOCOL);
        bleBuffer.put(TOPIC);
        bleBuffer.putShort((short)0);   // DestinationPort
        // The length counts the payload plus the 2 identifier bytes written next, e.g. a 10-byte
        // payload gives 12.
        bleBuffer.putShort((short)(universalPayload.length+2)); // PayloadLength:  2 byte for (RCP) ID + length of payload data.
        bleBuffer.put(payloadType.lowerByte);
        // The 23rd and 24th bytes end the 24-byte header before the payload.
        bleBuffer.put(RCPMessage.getRCPPrefix()); // Message ordinal
        bleBuffer.put(universalPayload);  // Copy Payload to Last in byte Array
    }

    public byte[] getData(){ return blockData; }
}
