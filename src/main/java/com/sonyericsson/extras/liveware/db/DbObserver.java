package com.sonyericsson.extras.liveware.db;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link ContentObserver} used for monitoring changes to the Accessories database.
 */
public class DbObserver extends ContentObserver {

    public static final int MSG_TYPE_SCHEDULE_UPDATE = 1;

    /**
     * Copy-on-write lets handlers be added or removed while schedule() is iterating on another
     * thread.
     */
    List<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();

    /**
     * Creates a new DbObserver instance.
     */
    public DbObserver() {
        // With a null Handler, onChange runs on whatever thread delivers the change, not on a
        // looper of this process.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        schedule();
        super.onChange(selfChange);
    }

    private void schedule() {
        for (Handler handler : mHandlers) {
            // Coalesces bursts of changes. While an update message is still pending on a handler,
            // more changes add nothing, so a handler gets one message per 500 ms window.
            if (!handler.hasMessages(MSG_TYPE_SCHEDULE_UPDATE)) {
                Message msg = Message.obtain(handler);
                msg.what = MSG_TYPE_SCHEDULE_UPDATE;
                handler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Add a Handler that will be notified of changes.
     *
     * @param handler The handler to notify.
     */
    public void addHandler(Handler handler) {
        mHandlers.add(handler);
    }

    /**
     * Remove a Handler from the notification list.
     *
     * @param handler The handler to remove.
     */
    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }


}
