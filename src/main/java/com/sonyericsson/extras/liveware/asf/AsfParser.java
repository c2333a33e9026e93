package com.sonyericsson.extras.liveware.asf;

import android.content.Context;

/**
 * Parses the packets of one feature and makes the answers.
 */
public abstract class AsfParser {

    protected Context mCtx;

    protected AsfParser(Context ctx) {
        mCtx = ctx;
    }

    /**
     * @return the answer to the packet
     */
    public abstract AsfPacket parse(AsfPacket packet);
}
