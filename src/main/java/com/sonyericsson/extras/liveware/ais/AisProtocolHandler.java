/*
 * Routes incoming packets by feature number: 0 goes to AsfIdentifyParser, 1 goes to AisParser, and
 * 2 goes to a LiveKeyHandler created in onConnect; any other feature gets a null answer. onConnect
 * must run before the first feature 2 packet, because it creates mLiveKeyHandler. LiveKeyHandler
 * decodes key press and release packets and resolves the accessory by address on its first packet.
 * It then passes each key through BtJitterHandler, which moves device timestamps onto the local
 * elapsedRealtime clock and posts the events to the main looper at those times. sendLiveKeyEvent
 * finally forwards each event to the configured component, or prompts the user to pick an
 * application.
 */
package com.sonyericsson.extras.liveware.ais;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.AsfIdentifyParser;
import com.sonyericsson.extras.liveware.asf.AsfPacket;
import com.sonyericsson.extras.liveware.asf.LiveKeyLauncher;
import com.sonyericsson.extras.liveware.service.AsyncPacketSender;
import com.sonyericsson.extras.liveware.service.BtPacket;
import com.sonyericsson.extras.liveware.service.ProtocolHandler;
import com.sonyericsson.extras.liveware.ui.ApplicationSelectionActivity;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;
import com.sonyericsson.extras.liveware.utils.ToastMaster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Protocol Handler for the AisPacket protocol.
 */
public class AisProtocolHandler implements ProtocolHandler {

    /**
     * Wire values of the key state byte in a feature 2 payload.
     */
    private static final int AIS_LIVEKEY_RELEASED = 0;
    private static final int AIS_LIVEKEY_PRESSED = 1;
    private Context mCtx;
    private AsfIdentifyParser mIdentifyParser;
    private AisParser mAisParser;
    private LiveKeyHandler mLiveKeyHandler;

    public AisProtocolHandler(Context ctx) {
        mCtx = ctx;
        mAisParser = new AisParser(ctx);
        // The identify parser gets this handler and the same VERSION bytes that AisParser returns
        // for type 9.
        mIdentifyParser = new AsfIdentifyParser(ctx, this, AisParser.VERSION);
    }

    @Override
    public BtPacket processPacket(BtPacket btPacket) {
        // Assumes the packet was built by one of the createPacket methods below.
        AsfPacket packet = (AsfPacket)btPacket;
        AsfPacket answer;
        switch (packet.feature) {
            case 0:
                answer = mIdentifyParser.parse(packet);
                break;
            case 1:
                answer = mAisParser.parse(packet);
                break;
            case 2:
                answer = mLiveKeyHandler.consume(packet);
                break;
            default: {
                Dbg.e("Unknown feature");

                answer = null;
                break;
            }
        }
        return answer;
    }

    @Override
    public AsfPacket createPacket(byte[] header) {
        // Returns null when the header carries another protocol's identifier or cannot be parsed,
        // because the exception is swallowed.
        AisPacket packet = null;
        try {
            packet = new AisPacket(header);
        } catch (Exception e) {
        }
        return packet;
    }

    @Override
    public BtPacket createPacket(byte feature, byte frame) {
        return new AisPacket(feature, frame);
    }

    @Override
    public void onConnect(String name, AsyncPacketSender sender) {
        // A new handler per connection resets the first-message flag, the identification state and
        // the jitter timing.
        mLiveKeyHandler = new LiveKeyHandler();
    }

    /**
     * Decodes key packets for one connection and delivers the resulting events. It caches the
     * sender's accessory and the target component between packets.
     */
    private class LiveKeyHandler implements LiveKeyEventSender {
        private String mAddress;
        private Accessory mAccessory;
        private ComponentName mKeyHandler;
        private BtJitterHandler jitterHandler;
        private AccessoryManager mAccessoryManager;

        private boolean mFirstMsg;
        private boolean mIdentified;

        @Override
        public void sendLiveKeyEvent(int id, int action, long timestamp) {
            int app_selection = Feature.APPSELECTION_MANDATORY;
            Feature liveKeyFeature;
            try {
                // The accessory is reloaded on every event, so changes to its component, app
                // selection or disabled state apply at once. Any exception here, such as
                // mAccessory still being null, clears both the handler and the feature, and the
                // event then has no effect.
                mAccessory = mAccessoryManager.getAccessory(mAccessory.getId());
                liveKeyFeature = mAccessory.getFeature(Feature.FEATURE_LIVEKEY);
                if (liveKeyFeature != null) {
                    app_selection = liveKeyFeature.getAppSelection();
                    mKeyHandler = liveKeyFeature.getComponentName();
                    if (liveKeyFeature.getState() == Feature.STATE_DISABLED) {
                        // Drop the event while the feature is disabled.
                        return;
                    }
                }
            } catch (Exception e) {
                mKeyHandler = null;
                liveKeyFeature = null;
            }
            // With a target component, a toast is shown on press and the event is sent. If sending
            // fails, the accessory's livekey default is reset to null.
            if (mKeyHandler != null) {
                if (action == KeyEvent.ACTION_DOWN) {
                    ToastMaster.makeLWToast(mCtx,
                            mCtx.getString(R.string.accy_view_smartkey_enable),
                            mCtx.getString(R.string.toast_smart_key_body));
                }
                boolean couldSend = LiveKeyLauncher.sendLiveKeyEvent(mCtx,
                        mKeyHandler, id, action, timestamp);
                if (!couldSend) {
                    PackageUtils.setLiveKeyDefault(mCtx, null, mAccessory);
                }
            } else if ((liveKeyFeature != null)
                        && app_selection != Feature.APPSELECTION_NEVER
                        && action == KeyEvent.ACTION_DOWN) {
                // Without a component, a press (but never a release) tries attachUi. If that shows
                // nothing, a toast is shown and the application selection screen is opened for the
                // key.
                boolean shown = AccessoryUtils.attachUi(mCtx, mAccessory,
                            Feature.FEATURE_LIVEKEY, false, false);
                if (!shown) {
                    ToastMaster.makeLWToast(mCtx,
                            mCtx.getString(R.string.accy_view_smartkey_enable),
                            mCtx.getString(R.string.toast_smart_key_body));
                    ApplicationSelectionActivity.launchApplicationSelection(
                            mCtx, mAccessory, ApplicationSelectionActivity.SELECTION_APP_KEY,
                            true);
                }
            }
        }

        /**
         * Wakes the screen and opens the application selection screen for the first accessory
         * found at mAddress; it only logs when the address or accessory is missing.
         */
        private void showUI() {
            if (mAddress == null) {
                Dbg.e("No address when wanting to show UI!");
            } else {
                List<Accessory> accs =
                    AccessoryUtils.lookupAccessoryFromAddress(mCtx, mAddress);
                if (accs != null) {
                    Accessory acc = accs.get(0);
                    LiveKeyLauncher.lightUpScreen(mCtx);
                    ApplicationSelectionActivity.launchApplicationSelection(mCtx, acc,
                            ApplicationSelectionActivity.SELECTION_APP_KEY, true);
                } else {
                    Dbg.e("Couldn't get accessory!");
                }
            }
        }

        /**
         * Runs in onConnect, so the context and accessory manager come from the enclosing handler.
         */
        private LiveKeyHandler() {
            mFirstMsg = true;
            mIdentified = false;
            mAccessoryManager = AccessoryManager.getInstance(mCtx);
            jitterHandler = new BtJitterHandler(this);
        }

        /**
         * The address is refreshed on every call, but the accessory lookup is repeated only until
         * an accessory has been found.
         */
        private void setupKeyHandling(AsfPacket packet) {
            mAddress = packet.getMetaData().getString("Address");
            if (!mIdentified) {
                List<Accessory> accs =
                        AccessoryUtils.lookupAccessoryFromAddress(mCtx, mAddress);
                if (accs != null) {
                    mAccessory = accs.get(0);
                }
                if (mAccessory != null) {
                    mIdentified = true;
                }
            }
        }

        /**
         * mFirstMsg stays true while the accessory cannot be found, so each later packet retries
         * the lookup until one succeeds.
         */
        public AsfPacket consume(AsfPacket packet) {
            if (mFirstMsg) {
                setupKeyHandling(packet);
                if (!mIdentified) {
                    return mAisParser.parseErrorPacket(packet,
                            "Couldn't get accessory when consuming AIS LiveKey");
                }
                mFirstMsg = false;
            }

            // The payload is a one-byte key id, a one-byte state and an eight-byte timestamp, ten
            // bytes in all; fewer bytes give an error reply. The id is read as a signed byte, so
            // 0xFF becomes -1.
            ByteArrayInputStream byteIn = new ByteArrayInputStream(packet.data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            long timestamp;
            int id;
            int action;
            try {
                id = dataIn.readByte();
                byte keyEvent = dataIn.readByte();
                switch (keyEvent) {
                    case AIS_LIVEKEY_RELEASED:
                        action = KeyEvent.ACTION_UP;
                        break;
                    case AIS_LIVEKEY_PRESSED:
                        action = KeyEvent.ACTION_DOWN;
                        break;
                    default:
                        return mAisParser.parseErrorPacket(packet, "Invalid key state: "
                                    + keyEvent);
                }
                timestamp = dataIn.readLong();

                String state;
                if (keyEvent == AIS_LIVEKEY_RELEASED) {
                    state = " released";
                } else {
                    state = " pressed";
                }
                Dbg.d("SmartKey id: " + id + " " + state + " timestamp: " + timestamp);
            } catch (IOException e) {
                return mAisParser.parseErrorPacket(packet, "Too little data in livekey packet");
            }
            // The reply below is returned right away, while the key event itself is delivered
            // later through the main-looper handler.
            if (action == KeyEvent.ACTION_DOWN) {
                jitterHandler.handlePress(id, timestamp);
            } else {
                jitterHandler.handleRelease(id, timestamp);
            }

            AsfPacket answer = new AisPacket(packet.feature, packet.frame);
            answer.type = 1;
            return answer;
        }
    }

    public interface LiveKeyEventSender {
        /**
         * Sends a LiveKeyEvent to whoever is listening.
         *
         * @param id Key id of the key that triggered this event.
         * @param action Action of the event. (DOWN or UP)
         * @param timestamp Millisecond timestamp of the event.
         */
        void sendLiveKeyEvent(int id, int action, long timestamp);
    }

    /**
     * Moves device key timestamps onto the local elapsedRealtime clock. The local gap between a
     * press and its release equals the gap between the device's timestamps, and a press is never
     * scheduled before the previous release.
     */
    public static class BtJitterHandler {

        final LiveKeyEventSender mSender;

        private long mLastPressTime = 0;
        private long mLastReleaseTime = 0;
        /**
         * Device timestamp of the last press, used to measure how long the key was held.
         */
        private long mLastReportedPressTimeStamp;
        private Handler mHandler;

        public BtJitterHandler(LiveKeyEventSender sender) {
            mSender = sender;
            mHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * The local press time is now, raised to the last release time if that release is still
         * scheduled in the future. The device timestamp is kept to measure the hold duration.
         */
        public void handlePress(final int id, final long timestamp) {
            mLastPressTime = SystemClock.elapsedRealtime();
            if (mLastPressTime < mLastReleaseTime) {
                mLastPressTime = mLastReleaseTime;
            }
            mLastReportedPressTimeStamp = timestamp;
            sendEvent(id, KeyEvent.ACTION_DOWN, mLastPressTime);
        }

        /**
         * Example: a press with device time 1000 at local time 50000, then a release with device
         * time 1150, gives a delta of 150 and a release at 50150. A negative delta uses the
         * current time instead.
         */
        public void handleRelease(final int id, final long timestamp) {
            long fakedTimeStamp;
            long deltaTime = timestamp - mLastReportedPressTimeStamp;
            if (deltaTime >= 0) {
                fakedTimeStamp = mLastPressTime + deltaTime;
            } else {
                fakedTimeStamp = SystemClock.elapsedRealtime();
            }
            mLastReleaseTime = fakedTimeStamp;
            sendEvent(id, KeyEvent.ACTION_UP, mLastReleaseTime);
        }

        /**
         * The delay is the target time minus now, clamped to zero so a past time posts
         * immediately. The listener runs on the main thread and receives the rebased timestamp.
         */
        public void sendEvent(final int id, final int action, final long timestamp) {
            final long now = SystemClock.elapsedRealtime();
            long delayMillis = timestamp - now;
            if (delayMillis < 0) {
                delayMillis = 0;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSender.sendLiveKeyEvent(id, action, timestamp);
                }
            }, delayMillis);
        }
    }

    /**
     * Nothing is cleared on disconnect; the key handler stays in place until the next onConnect
     * replaces it.
     */
    @Override
    public void onDisconnect() {
    }

    @Override
    public void onAsyncEvent(int event, int state) {
    }
}
