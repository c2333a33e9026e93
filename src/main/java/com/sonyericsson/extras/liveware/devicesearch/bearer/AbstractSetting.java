/*
 * Holds the single Listener that Setting subclasses notify. setListener rejects null and replaces
 * any earlier listener, and getListener returns null until it is set.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

/**
 * The abstract implementation of the {@link Setting}
 */
public abstract class AbstractSetting implements Setting {

    private Listener mListener = null;

    protected Listener getListener() {
        return mListener;
    }

    @Override
    public void setListener(final Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        mListener = listener;
    }
}
