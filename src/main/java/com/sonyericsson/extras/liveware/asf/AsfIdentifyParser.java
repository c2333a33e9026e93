package com.sonyericsson.extras.liveware.asf;

import android.content.Context;

import com.sonyericsson.extras.liveware.service.ProtocolHandler;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Answers the accessory's identify request (feature 0) with the version of the protocol that
 * the handler speaks.
 */
public class AsfIdentifyParser extends AsfParser {

    /**
     * The type of a request; an answer has type 1.
     */
    private static final byte TYPE_IDENTIFY = 6;

    private final ProtocolHandler mHandler;

    private final byte[] mVersion;

    public AsfIdentifyParser(Context ctx, ProtocolHandler handler, byte[] version) {
        super(ctx);
        mHandler = handler;
        mVersion = version;
    }

    @Override
    public AsfPacket parse(AsfPacket packet) {
        AsfPacket answer = (AsfPacket) mHandler.createPacket(packet.feature, packet.frame);
        if (packet.type == TYPE_IDENTIFY) {
            answer.type = 1;
            answer.setData(mVersion);
        } else {
            Dbg.e("Identify of type " + packet.type);
            answer.setData(AsfProtocol.ERROR_TYPE);
        }
        return answer;
    }
}
