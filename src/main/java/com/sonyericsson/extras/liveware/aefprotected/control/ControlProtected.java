/*
 * Groups the intent extra keys, the tap gesture codes and the gesture-event action string for
 * control gestures; ProtectedIntents extends PublicIntents, so it exposes both sets of keys.
 */
package com.sonyericsson.extras.liveware.aefprotected.control;

public class ControlProtected {
    protected ControlProtected() {}

    public interface PublicIntents {
        String EXTRA_AHA_PACKAGE_NAME = "aha_package_name";
        String EXTRA_EXTENSION_KEY = "extension_key";
        String EXTRA_TIMESTAMP = "timestamp";
    }
    public interface GestureActions {
        int SINGLE_TAP = 0;
        int DOUBLE_TAP = 1;
        int TRIPLE_TAP = 2;
    }
    public interface ProtectedIntents extends PublicIntents {
        static String EXTRA_GESTURE_ACTION = "gesture_type";
        String CONTROL_GESTURE_EVENT_INTENT = "com.sonyericsson.extras.aef.control.GESTURE_EVENT";
    }
}
