package com.sonyericsson.extras.liveware.devicesearch.bearer;

import java.util.List;

/**
 * The interface for searching and connecting.
 * <p/>
 * to search devices, BearerInfo is a configuration device information by bearer
 * <p/>
 * to connect device, BearerInfo is a configuration device information by bearer
 */
public interface Accessor {

    /**
     * The enumeration of types to be used in {@link Accessor}.
     */
    enum Type {
        /**
         * Each Accessor returns one of these from getType(). Listener callbacks pass the Accessor
         * itself, so receivers can tell notifications apart by calling getType(). In
         * AbstractBaseAsyncSearchAccessor, notifySearchCompleted is sent once per search, whether
         * the search finished or was cancelled, and never after dispose.
         */
        PLAY_ANYWHERE, WIFI_DISPLAY, DLNA_DMR, DLNA_DMS, LIVEWARE_MANAGER, BLUETOOTH, STUB,
    }

    /**
     * The listener of {@link Accessor}.
     */
    interface Listener {
        /**
         * Notified search completed.
         *
         * @param accessor
         *            The {@link Accessor}.
         */
        void notifySearchCompleted(Accessor accessor);

        /**
         * Notified bearers found.
         *
         * @param accessor
         *            The {@link Accessor}.
         * @param bearerInfos
         *            The bearers.
         */
        void notifyBearersFound(Accessor accessor, List<BearerInfo> bearerInfos);

        /**
         * Notified bearers removed and found.
         *
         * @param accessor
         *            The {@link Accessor}.
         * @param removedBearerInfos
         *            The removed bearers.
         * @param foundBearerInfos
         *            The found bearers.
         */
        void notifyBearersRemovedAndFound(Accessor accessor, List<BearerInfo> removedBearerInfos,
                List<BearerInfo> foundBearerInfos);

        /**
         * Notified connect completed.
         *
         * @param accessor
         *            The {@link Accessor}.
         * @param isConnected
         *            The connect result.
         */
        void notifyConnectCompleted(Accessor accessor, boolean isConnected);
    }

    /**
     * Dispose resources.
     */
    void dispose();

    /**
     * Get the {@link Type} of this instance
     *
     * @return The {@link Type}
     */
    Type getType();

    /**
     * Set the {@link Listener} for the {@link Accessor}
     *
     * @param listener
     *            The {@link Listener}.
     */
    void setListener(Listener listener);

    /**
     * Searches such as TV again from the beginning. First, call
     * notifySearchCompleted if canceled or searched and the devices not be
     * changed, notifyBearersFound called if the devices be added, or
     * notifyBearersRemovedAndFound called if the devices be changed.
     * <p/>
     * Precondition:<br/>
     * The {@link #setListener(Listener)} has been called.
     * <p/>
     * State transition:<br/>
     * Idle -> Search -> Idle
     * <p/>
     * Sequence:<br/>
     * notifySearchCompleted sometime called after notifyBearersFound or notifyBearersRemovedAndFound called.
     */
    void search();

    /**
     * Stop searching. Stop search and the following will not be notified.<br/>
     * The notifySearchCompleted won't be called if this method be called again.
     * <p/>
     * Precondition:<br/>
     * The {@link #search()} has been called.<br/>
     * State transition:<br/>
     * Search -> Idle
     */
    void cancel();

    /**
     * Connect to the bearer.
     * <p/>
     * Precondition:<br/>
     * The {@link #search()} has been called.<br/>
     * State transition:<br/>
     * Connect -> Done
     *
     * @param bearerInfo
     *            The bearer to be connected.
     */
    void connect(BearerInfo bearerInfo);
}
