package com.sonyericsson.extras.liveware.asf;

import com.sonyericsson.extras.liveware.service.BtPacket;

/**
 * A packet of the accessory protocol. The header is HEADER_LENGTH bytes:
 * <pre>
 * 0     identifier of the protocol
 * 1     feature
 * 2     frame, echoed in the answer
 * 3     type
 * 4..5  length of the data that follows, unsigned, big-endian
 * </pre>
 */
public class AsfPacket extends BtPacket {

    public static final int HEADER_LENGTH = 6;

    public byte identifier;

    public byte feature;

    public byte frame;

    public byte type;

    public int length;

    public byte[] data;

    public AsfPacket(byte feature, byte frame, byte type, int length, byte[] data) {
        this.feature = feature;
        this.frame = frame;
        this.type = type;
        this.length = length;
        this.data = data;
    }

    public AsfPacket(byte feature, byte frame) {
        this(feature, frame, (byte) 0, 0, null);
    }

    /**
     * Reads a header; the data is set later.
     *
     * @throws IllegalArgumentException if the header is not HEADER_LENGTH bytes long
     */
    public AsfPacket(byte[] header) {
        if (header == null || header.length != HEADER_LENGTH) {
            throw new IllegalArgumentException("Bad header");
        }
        identifier = header[0];
        feature = header[1];
        frame = header[2];
        type = header[3];
        length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
    }

    /**
     * @return true if the header carries this packet's identifier
     */
    public boolean validateIdentifier(byte[] header) {
        return header[0] == identifier;
    }

    @Override
    public int getDataLength() {
        return length;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
        length = data == null ? 0 : data.length;
    }

    @Override
    public byte[] toBytes() {
        int dataLength = data == null ? 0 : data.length;
        byte[] bytes = new byte[HEADER_LENGTH + dataLength];
        bytes[0] = identifier;
        bytes[1] = feature;
        bytes[2] = frame;
        bytes[3] = type;
        bytes[4] = (byte) (dataLength >> 8);
        bytes[5] = (byte) dataLength;
        if (dataLength > 0) {
            System.arraycopy(data, 0, bytes, HEADER_LENGTH, dataLength);
        }
        return bytes;
    }
}
