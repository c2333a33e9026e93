package com.sonyericsson.extras.liveware.asf;

/**
 * Constants of the accessory protocol.
 */
public final class AsfProtocol {

    /**
     * The data of an answer to a packet whose data could not be used.
     */
    public static final byte[] ERROR_DATA = {
        1
    };

    /**
     * The data of an answer to a packet of an unsupported type.
     */
    public static final byte[] ERROR_TYPE = {
        2
    };

    private AsfProtocol() {
    }

    public static final class AisProtocol {

        /**
         * The first header byte of every accessory information packet.
         */
        public static final byte AIS_PACKET_IDENTIFIER = 0x41;

        private AisProtocol() {
        }
    }
}
