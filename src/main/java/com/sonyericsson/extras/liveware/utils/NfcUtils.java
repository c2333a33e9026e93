package com.sonyericsson.extras.liveware.utils;

import android.content.Context;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.NfcData;

import java.util.Iterator;
import java.util.List;

/**
 * A collection of common utility functions for processing the data from NFC
 * reads. In the case that the utility that is desires to be used needs to be
 * updated, this class should be modified to match.
 */
public class NfcUtils {

    /**
     * Checks if the specified nfc tag is already in the database.
     *
     * @param ctx The context for the call.
     * @param productId The value required to match {@link NfcData#getProductId()}.
     * @param productName The accessory name to search.
     * @return True if a match was found.
     */
    public static boolean nfcAlreadyInDb(Context ctx, String productId, String productName) {
        // Also false when the accessory manager lookup fails, so a failed lookup looks the same as
        // an absent tag.
        return getAccessory(ctx, productId, productName) != null;
    }

    /**
     * Returns the accessory with the matching accessory name and Product ID
     *
     * @param ctx The context for the call.
     * @param productId The value required to match {@link NfcData#getProductId()}.
     * @param productName The accessory name to search.
     * @return The first matching {@link Accessory}.
     */
    public static Accessory getAccessory(Context ctx, String productId, String productName) {
        // Null when the accessory manager failed. This is treated the same as no accessories with
        // that name.
        List<Accessory> result = getAllWithName(ctx, productName);

        if (result != null) {
            Iterator<Accessory> iterator = result.iterator();
            while (iterator.hasNext()) {
                Accessory acc = iterator.next();
                NfcData nfc = acc.getNfcData();
                // Returns the first accessory, in list order, whose NFC product ID equals
                // productId. Accessories without NFC data are skipped, and a null productId never
                // matches.
                if (nfc != null && nfc.getProductId().equals(productId)) {
                    return acc;
                }
            }
        }

        return null;
    }

    /**
     * Returns a list of all {@link Accessory}s matching the name passed in.
     *
     * @param ctx The context for the call.
     * @param name The accessory name to search
     * @return A list of the matching accessories.
     */
    private static List<Accessory> getAllWithName(Context ctx, String name) {
        List<Accessory> result = null;
        try {
            // AccessoryException is swallowed, so callers get null instead of an exception and
            // must check for it.
            AccessoryManager am = AccessoryManager.getInstance(ctx);
            result = am.getAccessoriesByName(name);
        } catch (AccessoryManager.AccessoryException e) {
            // ignore
        }
        return result;
    }
}
