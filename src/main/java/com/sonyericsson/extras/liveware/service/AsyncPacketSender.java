package com.sonyericsson.extras.liveware.service;

import java.io.IOException;

/**
 * Sends a packet to the accessory outside of an answer.
 */
public interface AsyncPacketSender {

    void sendPacket(BtPacket packet) throws IOException;
}
