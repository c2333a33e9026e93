/*
 * Parses packets for the AIS feature and builds the reply packet for each. parse dispatches on
 * packet type: type 6 with feature 1 goes to handleIdentify, type 9 is answered with VERSION, and
 * any other type gets ERROR_TYPE. handleIdentify decodes tagged fields from the payload. If
 * alreadyInDb finds no usable accessory for the sender's address, it registers a new Bluetooth
 * input accessory with livekey and app-launch features, saves its icon, may open UI and marks it
 * connected. If the accessory is already known, it only adds a missing livekey feature through
 * ensureLiveKeyFeature. Every failure path builds its reply through parseErrorPacket.
 */
package com.sonyericsson.extras.liveware.ais;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.BtData;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.asf.AsfPacket;
import com.sonyericsson.extras.liveware.asf.AsfParser;
import com.sonyericsson.extras.liveware.asf.AsfProtocol;
import com.sonyericsson.extras.liveware.asf.event.BluetoothHandler;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for AIS packets.
 */
public class AisParser extends AsfParser {
    /**
     * Sent unchanged as the payload of the type 9 reply. It is package-private so
     * AisProtocolHandler can hand the same bytes to AsfIdentifyParser.
     */
    static final byte[] VERSION = {
        1,
        2
    };

    /**
     * Constructor. Creates an new accessory parser.
     * @param ctx The Context.
     */
    AisParser(Context ctx) {
        super(ctx);
    }

    /**
     * Parse an accessory specific error and create a error response.
     * @param aPacket The incoming packet
     * @param message the message
     * @return A response packet
     */
    protected AsfPacket parseErrorPacket(AsfPacket aPacket, String message) {
        // The error reply keeps the request's feature and frame so the peer can match it. Its type
        // is not set here, unlike the success replies, which set type 1.
        AsfPacket answer = new AisPacket(aPacket.feature, aPacket.frame);
        if (message != null) {
            // A null message gives an error reply without a log line.
            Dbg.e(message);
        }
        answer.data = AsfProtocol.ERROR_DATA;
        // length must always be updated together with data, because it is stored separately from
        // the array.
        answer.length = answer.data.length;
        return answer;
    }

    /**
     * Handle the incoming identify command
     *
     * @param packet
     * @return the response
     */
    private AsfPacket handleIdentify(AsfPacket packet) {
        // Returns a type 1 reply with no payload on success. A missing payload, a malformed field
        // or a missing product name gives an error reply, and in those cases nothing is written to
        // the accessory database.
        AsfPacket answer = null;
        byte[] data = packet.data;
        // The sender's address comes from packet metadata. It is the key for accessory lookups and
        // also names the saved icon file.
        String address = packet.getMetaData().getString("Address");
        String productId = null;
        String productName = null;
        String packageName = null;
        // If the payload has no field 3, the livekey feature is created with mandatory app
        // selection.
        int app_selection = Feature.APPSELECTION_MANDATORY;
        byte[] icon = null;

        Dbg.v("Parse identify data");
        if (data != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // Each iteration reads a one-byte tag and then that tag's value. EOF at a tag boundary
            // ends parsing normally, but EOF inside a value surfaces as an IOException in that
            // case and gives an error reply. Example: bytes 01 00 03 61 62 63 give tag 1, a UTF
            // length of 3 and productName "abc", and the next readByte hits EOF.
            while (true) {
                byte field;
                try {
                    field = dataIn.readByte();
                } catch (EOFException e) {
                    Dbg.v("EOF");
                    break;
                } catch (IOException e) {
                    return parseErrorPacket(packet, "IOException in parse.");
                }
                Dbg.v("Parser found param: " + field);

                // The accepted tags are 1 (name), 2 (package), 3 (app selection), 5 (icon) and 6
                // (product id). Any other tag abandons the whole packet with an error. A repeated
                // tag overwrites the earlier value.
                switch (field) {
                    case 1: {
                        try {
                            // readUTF expects a two-byte length prefix followed by modified UTF-8
                            // bytes.
                            productName = dataIn.readUTF();
                        } catch (IOException e) {
                            return parseErrorPacket(packet, "readUTF error");
                        }
                        Dbg.v("Parser found productname =" + productName);
                        break;
                    }
                    case 2: {
                        try {
                            packageName = dataIn.readUTF();
                        } catch (IOException e) {
                            return parseErrorPacket(packet, "readUTF error");
                        }
                        Dbg.v("Parser found packageName =" + packageName);
                        break;
                    }
                    case 3: {
                        int ais_app_selection;
                        try {
                            // Unlike the UTF fields, this value has an explicit two-byte length,
                            // which must be exactly 1.
                            int paramLength = dataIn.readUnsignedShort();
                            if (1 != paramLength) {
                                return parseErrorPacket(packet, "app selection bad length: "
                                        + paramLength);
                            }
                            ais_app_selection = dataIn.readUnsignedByte();
                            // Maps wire values 0, 1 and 2 to the never, optional and mandatory
                            // selection constants; any other value rejects the packet.
                            switch (ais_app_selection) {
                                case 0:
                                    app_selection = Feature.APPSELECTION_NEVER;
                                    break;
                                case 1:
                                    app_selection = Feature.APPSELECTION_OPTIONAL;
                                    break;
                                case 2:
                                    app_selection = Feature.APPSELECTION_MANDATORY;
                                    break;
                                default:
                                    return parseErrorPacket(packet,
                                            "app selection bad value: " + ais_app_selection);
                            }
                        } catch (IOException e) {
                            return parseErrorPacket(packet, "app selection read error");
                        }
                        Dbg.v("Parser found app selection =" + ais_app_selection);
                        break;
                    }
                    case 5: {
                        try {
                            // A zero icon length leaves icon null, so the accessory later gets the
                            // generic icon.
                            int iconLength = dataIn.readUnsignedShort();
                            if (iconLength != 0) {
                                icon = new byte[iconLength];
                                // A single read may return fewer bytes, or -1 at end of data. Any
                                // short result is thrown as an IOException and becomes the icon
                                // read error reply.
                                int result = dataIn.read(icon);
                                if (result != icon.length) {
                                    throw new IOException("Only read " + result +
                                            " of icon data");
                                }
                            }
                        } catch (IOException e) {
                            return parseErrorPacket(packet, "icon read error.");
                        }
                        Dbg.v("Parser found icon");
                        break;
                    }
                    case 6: {
                        try {
                            // The value is three bytes: a one-byte kind followed by an unsigned
                            // short. Example: 01 00 2A gives "bluetooth_product_42". Any kind
                            // other than 1 leaves productId unchanged.
                            int paramLength = dataIn.readUnsignedShort();
                            if (3 != paramLength) {
                                return parseErrorPacket(packet, "product id bad length: "
                                        + paramLength);
                            }
                            int prodId0 = dataIn.readUnsignedByte();
                            int prodId1 = dataIn.readUnsignedShort();
                            if (1 == prodId0) {
                                productId = "bluetooth_product_" + prodId1;
                            }
                        } catch (IOException e) {
                            return parseErrorPacket(packet, "product id read error");
                        }
                        Dbg.v("Parser found productId =" + productId);
                        break;
                    }
                    default:
                        return parseErrorPacket(packet, "Unknown field");
                }
            }
            Dbg.v("Parsed identify data");
            // At this stage, we should have all needed data to create an
            // Accessory for the identify packet. We have productId, productName etc.
            if (TextUtils.isEmpty(productName)) {
                return parseErrorPacket(packet, "Missing requried parameter ProductName");
            }

            if (TextUtils.isEmpty(productId)) {
                productId = productName;
            }
            SettingsImporter importer = new SettingsImporter(mCtx);
            // alreadyInDb has side effects. It may strip the Bluetooth address from a stale
            // accessory, or cancel a delayed Bluetooth connect when no accessory matches.
            if (!alreadyInDb(productName, productId, address)) {
                String iconUri;
                Dbg.v("alreadyInDb FALSE");
                // The icon is stored under the address plus ".icon". "generic_extra" is used when
                // no icon arrived or saving it failed.
                iconUri = address + ".icon";
                if (icon != null) {
                    try {
                        AccessoryUtils.saveIcon(mCtx, iconUri, icon);
                    } catch (IOException e) {
                        iconUri = "generic_extra";
                    }
                } else {
                    iconUri = "generic_extra";
                }

                // New accessories get two features: livekey, carrying the parsed app selection and
                // package name, and app launch, whose selection is never.
                Feature f_livekey = new Feature(Feature.FEATURE_LIVEKEY, null,
                        null, "com.sonyericsson.extras.livekey",
                        app_selection, packageName);
                Feature f_applaunch = new Feature(Feature.FEATURE_APPLAUNCH, null,
                        null, "com.sonyericsson.extras.ATTACHED",
                        Feature.APPSELECTION_NEVER, null);
                List<Feature> featureList = new ArrayList<Feature>();
                featureList.add(f_livekey);
                featureList.add(f_applaunch);
                BtData btData = new BtData(address);

                // Registers the accessory over the Bluetooth bearer as an input device, with
                // BtData carrying the address.
                final Accessory acc = importer.filteredAddAccessory(
                        productId, productName, iconUri,
                        Accessory.BEARER_BT, Accessory.TYPE_INPUT_DEVICE,
                        true,
                        true,
                        false, featureList, null, btData, null);

                // Checked on the returned accessory rather than on featureList. Launching happens
                // only when app launch is present without smart launch, and launchApp is the
                // fallback when attachUi returns false.
                if (acc.hasFeature(Feature.FEATURE_APPLAUNCH) &&
                        !acc.hasFeature(Feature.FEATURE_SMARTLAUNCH)) {
                    if (!AccessoryUtils.attachUi(mCtx, acc,
                            Feature.FEATURE_APPLAUNCH, false, false)) {
                        PackageUtils.launchApp(mCtx, acc);
                    }
                }
                // Only a newly added accessory is marked connected here.
                AccessoryUtils.setConnected(mCtx, acc, true);
            } else {
                Dbg.v("alreadyInDb TRUE");
                // For a known accessory, only a missing livekey feature is added; the returned
                // flag is not used.
                ensureLiveKeyFeature(mCtx, address, app_selection, packageName);
            }
            // The success reply carries type 1 and no payload.
            answer = new AisPacket(packet.feature, packet.frame);
            answer.type = 1;
        } else {
            answer = parseErrorPacket(packet, "No data");
        }
        return answer;
    }

    @Override
    public AsfPacket parse(AsfPacket packet) {
        // Pre-built so the version and unsupported-type branches only need to fill in type and
        // data.
        AsfPacket answer = new AisPacket(packet.feature, packet.frame);
        switch (packet.type) {
            case 6: {
                switch (packet.feature) {
                    case 1:
                        answer = handleIdentify(packet);
                        break;
                    // Feature 2 key packets are routed to LiveKeyHandler by AisProtocolHandler, so
                    // reaching this parser with one is treated as an error.
                    case 2:
                        Dbg.e("Keypackets shouldn't be handled here");
                        answer = parseErrorPacket(packet, "Unknown feature");
                        break;
                    default:
                        answer = parseErrorPacket(packet, "Unknown feature");
                        break;
                }
                break;
            }
            case 9: {
                Dbg.v("Received version command");
                answer.type = 1;
                answer.data = VERSION;
                answer.length = answer.data.length;
                break;
            }
            default: {
                Dbg.e("The type is not supported: field value is:" + packet.type + ".");
                // Unsupported types get type 0 with ERROR_TYPE, instead of the generic ERROR_DATA
                // used by parseErrorPacket.
                answer.type = 0;
                answer.data = AsfProtocol.ERROR_TYPE;
                answer.length = answer.data.length;
                break;
            }
        }
        return answer;
    }

    /**
     * Check if the accessory already exists in the DB
     *
     * @param name The Product name
     * @param id The Product Id
     * @return true if exists
     */
    private boolean alreadyInDb(String name, String id,
            String address) {
        // Only the first accessory found for the address is examined. It counts as present only if
        // it has the livekey or smart-launch feature. Otherwise its Bluetooth address is removed,
        // and false makes handleIdentify register a fresh accessory.
        boolean found = false;
        List<Accessory> accs =
            AccessoryUtils.lookupAccessoryFromAddress(mCtx, address);
        if (accs != null && accs.size() > 0) {
            Accessory acc = accs.get(0);
            if (acc.hasFeature(Feature.FEATURE_LIVEKEY)
                    || acc.hasFeature(Feature.FEATURE_SMARTLAUNCH)) {
                found = true;
            } else {
                AccessoryManager
                        .getInstance(mCtx).updateAccessory(acc.edit().removeBdAddr());
                found = false;
            }
        } else {
            BluetoothHandler.cancelDelayedBtConnect(mCtx);
        }
        return found;
    }

    /**
     * Adds a livekey feature to the first accessory found for the address if it lacks one, and
     * returns true only when an update was written.
     */
    private static boolean ensureLiveKeyFeature(Context ctx, String address, int app_selection,
            String packageName) {
        Accessory acc = null;
        boolean needsUpdateInDb = false;
        List<Accessory> accs =
            AccessoryUtils.lookupAccessoryFromAddress(ctx, address);
        // A null lookup result leaves acc null, so nothing is changed and false is returned.
        if (accs != null) {
            acc = accs.get(0);
        }
        if (acc != null) {
            if (!acc.hasFeature(Feature.FEATURE_LIVEKEY)) {
                AccessoryManager manager = AccessoryManager.getInstance(ctx);

                final Feature f_livekey = new Feature(Feature.FEATURE_LIVEKEY, null,
                        null, "com.sonyericsson.extras.livekey",
                        app_selection, packageName);
                Accessory.AccessoryEditor accessoryEditor = acc.edit();
                accessoryEditor.addFeature(f_livekey);
                manager.updateAccessory(accessoryEditor);
                needsUpdateInDb = true;
            }
        }
        return needsUpdateInDb;
    }
}
