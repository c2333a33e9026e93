package com.sonyericsson.extras.liveware.service;

/**
 * Speaks one accessory protocol over one connection.
 */
public interface ProtocolHandler {

    /**
     * @return the answer to send back, or null for none
     */
    BtPacket processPacket(BtPacket packet);

    /**
     * @return the packet that the header starts, or null if the header is not this protocol's
     */
    BtPacket createPacket(byte[] header);

    BtPacket createPacket(byte feature, byte frame);

    /**
     * Called when the accessory has connected, before its first packet.
     */
    void onConnect(String name, AsyncPacketSender sender);

    void onDisconnect();

    void onAsyncEvent(int event, int state);
}
