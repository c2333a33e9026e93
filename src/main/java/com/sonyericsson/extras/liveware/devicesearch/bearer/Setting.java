package com.sonyericsson.extras.liveware.devicesearch.bearer;

/**
 * Interface for initializing device settings (ex. "Turn on Bluetooth").
 */
public interface Setting {

    /**
     * Enum for setting type.
     */
    public static enum Type {
        /**
         * Bearer type wifi.
         */
        WIFI,
        /**
         * Bearer type bluetooth.
         */
        BLUETOOTH,
    }

    /**
     * Listener for calling back when initialize has done.
     */
    public interface Listener {

        /**
         * Notify that initialization has completed.
         *
         * @param setting       The Setting object (must not be null).
         * @param initializedNow TRUE if initialized now, FALSE if initialized before.
         * @param success        TRUE if initialized successfully, FALSE if initialization failed.
         */
        void notifyTurnOnCompleted(Setting setting, boolean initializedNow, boolean success);
    }

    /**
     * Set listener for calling back when initialize has done.
     *
     * @param listener The listener (must not be null).
     */
    void setListener(Listener listener);

    /**
     * Call when setting is no longer needed. Use this for e.g. canceling running tasks.
     */
    void dispose();

    /**
     * Execute setting process (ex. "Turn on Bluetooth").
     * <p>
     * Notifies an listener when the process has completed.
     */
    void turnOn();

    /**
     * Cancel setting.
     */
    void cancel();

    /**
     * Return settings type.
     *
     * @return Setting Type.
     */
    Type getType();
}
