/*
 * Packet type for this protocol: each constructor stamps the AIS packet identifier. The
 * header-parsing constructor also rejects a header whose identifier does not match by throwing
 * IllegalArgumentException.
 */
package com.sonyericsson.extras.liveware.ais;

import com.sonyericsson.extras.liveware.asf.AsfPacket;
import com.sonyericsson.extras.liveware.asf.AsfProtocol;

/**
 * The Liveware ASF packet
 */
public class AisPacket extends AsfPacket {

    public AisPacket(byte feature, byte frame, byte type, int length, byte[] data) {
        super(feature, frame, type, length, data);
        this.identifier = AsfProtocol.AisProtocol.AIS_PACKET_IDENTIFIER;
    }

    public AisPacket(byte feature, byte frame) {
        super(feature, frame);
        this.identifier = AsfProtocol.AisProtocol.AIS_PACKET_IDENTIFIER;
    }

    /**
     * AisProtocolHandler.createPacket relies on this exception to turn a header from another
     * protocol into a null packet.
     */
    public AisPacket(byte[] header) throws Exception {
        super(header);
        this.identifier = AsfProtocol.AisProtocol.AIS_PACKET_IDENTIFIER;
        if (!validateIdentifier(header)) {
            throw new IllegalArgumentException("Invalid Identifier");
        }
    }
}
