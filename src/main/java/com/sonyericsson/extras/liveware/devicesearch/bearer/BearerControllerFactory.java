package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.sonyericsson.extras.liveware.devicesearch.outside.DmrDevicesV5;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The BearerControllerFactory class is used to create a BearerController.
 */
public class BearerControllerFactory {

    /**
     * Create a ready to use BearerController
     *
     * @param context
     *            a context
     * @param listener
     *            the BearerController.Listener used to listen to events
     * @return a ready to use BearerController
     */
    public static BearerController create(final Context context,
            final BearerController.Listener listener) {
        // Arguments are checked before any setting or accessor is built, so a null argument throws
        // without constructing anything.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new BluetoothSetting(context));
        settings.add(new WifiSetting(context));

        // Each inner set is one group, and groups are passed in the order added. LinkedHashSet
        // keeps insertion order within a group and drops an accessor equal to one already in it.
        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new LiveWareManagerAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new WifiDisplayAccessor(context));
            // Null capabilities leave the DMR accessor unfiltered, as the createFromThrowSettings
            // docs describe.
            accessors.add(new DmrAccessor(context, null));
            accessors.add(new DmsAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new BluetoothAccessor(context, null));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        // initialize runs before the controller is returned, so every factory method hands back an
        // already initialized instance.
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

    /**
     * Create a BearerController ready to connect with music capabilities
     *
     * @param context
     *            a context
     * @param listener
     *            the BearerController.Listener used to listen to events
     * @return the controller instance
     */
    public static BearerController createFromMusicThrow(final Context context,
            final BearerController.Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new BluetoothSetting(context));
        settings.add(new WifiSetting(context));

        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new LiveWareManagerAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new WifiDisplayAccessor(context));
            // This is a single-entry capability filter; the music, video and album variants differ
            // only in this value and in whether the Bluetooth group exists.
            accessors.add(new DmrAccessor(context, MUSIC_CAPABILITIES));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            // The Bluetooth accessor is limited to A2DP_UUIDS (audio sink and advanced audio
            // distribution), whereas create() passes null here.
            accessors.add(new BluetoothAccessor(context, A2DP_UUIDS));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

    /**
     * Create a BearerController ready to connect with video capabilities
     *
     * @param context
     *            a context
     * @param listener
     *            the BearerController.Listener used to listen to events
     * @return the controller instance
     */
    public static BearerController createFromVideoThrow(final Context context,
            final BearerController.Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new BluetoothSetting(context));
        settings.add(new WifiSetting(context));

        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new LiveWareManagerAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            // No Bluetooth group is built in this variant, so the controller gets only two
            // accessor groups even though BluetoothSetting is still added above.
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new WifiDisplayAccessor(context));
            accessors.add(new DmrAccessor(context, VIDEO_CAPABILITIES));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

    /**
     * Create a BearerController ready to connect with picture/album capabilities
     *
     * @param context
     *            a context
     * @param listener
     *            the BearerController.Listener used to listen to events
     * @return the controller instance
     */
    public static BearerController createFromAlbumThrow(final Context context,
            final BearerController.Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new BluetoothSetting(context));
        settings.add(new WifiSetting(context));

        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new LiveWareManagerAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            // As in the video variant there are two accessor groups and no Bluetooth accessor;
            // only the DMR filter differs, using ALBUM_CAPABILITIES.
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new WifiDisplayAccessor(context));
            accessors.add(new DmrAccessor(context, ALBUM_CAPABILITIES));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

    /**
     * Bluetooth UUID constants
     */
    private static class BluetoothUuidHiddenConstants {
        /**
         * Both UUIDs are 16-bit Bluetooth service IDs expanded on the standard Bluetooth base
         * UUID. Together they make up A2DP_UUIDS, which the music and settings variants hand to
         * BluetoothAccessor.
         */
        public static final ParcelUuid AudioSink = ParcelUuid
                .fromString("0000110B-0000-1000-8000-00805F9B34FB");

        public static final ParcelUuid AdvAudioDist = ParcelUuid
                .fromString("0000110D-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Create a BearerController with an unfiltered DMR accessor and a Bluetooth accessor
     * limited to A2DP
     *
     * @param context
     *            a context
     * @param listener
     *            the BearerController.Listener used to listen to events
     * @return a ready to use BearerController
     */
    public static BearerController createFromThrowSettings(final Context context,
            final BearerController.Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new BluetoothSetting(context));
        settings.add(new WifiSetting(context));

        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new LiveWareManagerAccessor(context));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            accessors.add(new WifiDisplayAccessor(context));
            // This group is the same as in create() except that DmsAccessor is left out.
            accessors.add(new DmrAccessor(context, null));
            accessorGroups.add(accessors);
        }
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            // This pairs create()'s unfiltered DMR accessor with the music variant's A2DP-only
            // Bluetooth accessor.
            accessors.add(new BluetoothAccessor(context, A2DP_UUIDS));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

    /**
     * Capabilities filter for music
     */
    private static final int[] MUSIC_CAPABILITIES = {
            DmrDevicesV5.Capabilities.AUDIO
    };

    /**
     * Capabilities filter for video
     */
    private static final int[] VIDEO_CAPABILITIES = {
            DmrDevicesV5.Capabilities.VIDEO
    };

    /**
     * Capabilities filter for pictures
     */
    private static final int[] ALBUM_CAPABILITIES = {
            DmrDevicesV5.Capabilities.IMAGE
    };

    /**
     * UUIDs used to limit Bluetooth capabilities
     */
    private static final ParcelUuid[] A2DP_UUIDS = {
            BluetoothUuidHiddenConstants.AdvAudioDist, BluetoothUuidHiddenConstants.AudioSink
    };

    /**
     * Create a BearerController where all accessors are replaced by a stub accessor.
     *
     * @param bundle
     *            data handed to the stub accessor
     * @param listener
     *            receives information about scan and connection events
     * @return a ready to use BearerController
     */
    public static BearerController createWithStub(final Bundle bundle,
            final BearerController.Listener listener) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // The stub controller gets an empty settings list, so no Bluetooth or Wi-Fi setting
        // reaches initialize, and no Context is needed.
        List<Setting> settings = new ArrayList<Setting>();

        List<Set<Accessor>> accessorGroups = new ArrayList<Set<Accessor>>();
        {
            Set<Accessor> accessors = new LinkedHashSet<Accessor>();
            // The stub is the only accessor, in a single group, so it replaces every real bearer.
            accessors.add(new StubAccessor(bundle));
            accessorGroups.add(accessors);
        }

        BearerController controller = new BearerControllerImpl();
        controller.initialize(settings, accessorGroups, listener);
        return controller;
    }

}
