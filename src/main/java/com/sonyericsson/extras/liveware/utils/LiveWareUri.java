package com.sonyericsson.extras.liveware.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A LiveWare URI component. The parse method accepts a URI, and
 * parses it into its constituent fields: Concept, Product ID, Product Name, Package Name, Class
 * Name, Intent Action, Tag Code, Context, and Device Type. If not all fields can be populated, or
 * there is left-over data in the Uri, this is marked as an error.
 */
public class LiveWareUri {
    // liveware
    private static final String SEMC_PACKAGE_BASE = "com.sonyericsson.extras.";

    // Fields that the URI can contain, one bit per field. Higher bits are read from earlier
    // path segments.
    private static final int FIELD_NONE = 0x00000000;
    /**
     * Fields are consumed from the highest set bit down, so the numeric order of these constants
     * is the order their segments must appear in the path. APPKEY uses the sign bit, and
     * Integer.highestOneBit returns 0x80000000 for it, so it still matches its case in parse.
     */
    private static final int FIELD_CONCEPT_APPKEY = 0x80000000;
    private static final int FIELD_CONCEPT_LAUNCH = 0x40000000;
    private static final int FIELD_CONCEPT_CONTEXT = 0x20000000;
    private static final int FIELD_CONCEPT_DEVICE = 0x10000000;
    private static final int FIELD_PRODUCTID = 0x08000000;
    private static final int FIELD_PRODUCTNAME = 0x04000000;
    private static final int FIELD_TAGCODE = 0x02000000;
    private static final int FIELD_PACKAGE = 0x01000000;
    private static final int FIELD_SEMC_PACKAGE = 0x00800000; // Implies package name
    private static final int FIELD_CLASS = 0x00400000;
    private static final int FIELD_INTENT = 0x00200000;

    // Concept types (new ones may be added)
    public static final int CONCEPT_KEY_TAG = 1;
    public static final int CONCEPT_LAUNCH = 2;
    public static final int CONCEPT_CONTEXT = 3;
    public static final int CONCEPT_DEVICE = 4;
    private static final int CONCEPT_INVALID = -1;

    // Selects which concepts are valid, and which fields may be present for them
    private static final Map<String, Integer> CONCEPT_FIELDS = new HashMap<String, Integer>();
    static {
        // Keys are the lower-cased concept ID. Each mask holds one concept bit, which the first
        // segment consumes. For example, "a1" expects /a1/<product id>/<tag code>/<package
        // suffix>, as product id and tag code are added for every concept below. Concept IDs
        // starting with 'c' or 'd' are not listed here and are handled separately in parse.
        CONCEPT_FIELDS.put("a0", FIELD_CONCEPT_APPKEY | FIELD_TAGCODE);
        CONCEPT_FIELDS.put("a1", FIELD_CONCEPT_APPKEY | FIELD_TAGCODE | FIELD_SEMC_PACKAGE);
        CONCEPT_FIELDS.put("a2", FIELD_CONCEPT_APPKEY | FIELD_TAGCODE | FIELD_PACKAGE);
        CONCEPT_FIELDS.put("b0", FIELD_CONCEPT_LAUNCH);
        CONCEPT_FIELDS.put("b1", FIELD_CONCEPT_LAUNCH | FIELD_SEMC_PACKAGE);
        CONCEPT_FIELDS.put("b2", FIELD_CONCEPT_LAUNCH | FIELD_SEMC_PACKAGE | FIELD_CLASS);
        CONCEPT_FIELDS.put("b3", FIELD_CONCEPT_LAUNCH | FIELD_SEMC_PACKAGE | FIELD_INTENT);
        CONCEPT_FIELDS.put("b4", FIELD_CONCEPT_LAUNCH | FIELD_PACKAGE);
        CONCEPT_FIELDS.put("b5", FIELD_CONCEPT_LAUNCH | FIELD_PACKAGE | FIELD_CLASS);
        CONCEPT_FIELDS.put("b6", FIELD_CONCEPT_LAUNCH | FIELD_PACKAGE | FIELD_INTENT);
    }

    private int mConcept;

    private String mProductId;

    private String mProductName;

    private String mPackageName;

    private String mClassName;

    private String mIntentAction;

    private int mTagCode;

    private int mContext;

    private int mDeviceType;

    /**
     * Creates a new LiveWareUri.
     *
     * @param concept The concept of this resource
     * @param productId Product ID
     * @param productName Product Name
     * @param packageName Package Name
     * @param className Class Name
     * @param intentAction Intent Action
     * @param tagCode Tag Code
     * @param context Context
     * @param deviceType Device Type
     */
    public LiveWareUri(int concept, String productId, String productName, String packageName,
            String className, String intentAction, int tagCode, int context, int deviceType) {
        super();
        this.mConcept = concept;
        this.mProductId = productId;
        this.mProductName = productName;
        this.mPackageName = packageName;
        this.mClassName = className;
        this.mIntentAction = intentAction;
        this.mTagCode = tagCode;
        this.mContext = context;
        this.mDeviceType = deviceType;
    }

    /**
     * Returns the Package name of this resource, if any.
     *
     * @return Package Name
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Creates a new LiveWareUri. Parses an Uri of the form
     * <code>content://authority/*\/...</code>
     *
     * @param uri the Uri to parse
     * @return The generated LiveWareUri
     */
    public static LiveWareUri parse(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            throw new IllegalLiveWareUriException();
        }
        if (path.length() == 0) {
            throw new IllegalLiveWareUriException();
        }
        // Drops the first character, taken to be the '/' before the concept ID.
        path = path.substring(1);
        // String.split drops trailing empty strings, so "/b0/5/" yields the same segments as
        // "/b0/5". Empty segments in the middle are kept as "".
        String[] segments = path.split("/");

        // The first segment dictates which type of concept this is
        String conceptID = segments[0];

        // First segment is always two characters long
        if (conceptID.length() != 2) {
            throw new IllegalLiveWareUriException();
        }

        // We begin with NONE, then add fields to this bitmask at successive segments.
        // When done, if we have remaining bits set, we know that fields are missing or not used
        // for this concept ID.
        int fields = FIELD_NONE;
        // Lookup is case-insensitive. The case of the first character is used separately below to
        // decide whether a product name segment follows.
        Integer tempFields = CONCEPT_FIELDS.get(conceptID.toLowerCase());
        if (tempFields != null) {
            fields = tempFields;
        } else {
            // For 'c' and 'd' the second character is the context or device type value, so it is
            // not checked here.
            char firstChar = Character.toLowerCase(conceptID.charAt(0));
            switch (firstChar) {
            case 'd':
                fields |= FIELD_CONCEPT_DEVICE;
                break;
            case 'c':
                fields |= FIELD_CONCEPT_CONTEXT;
                break;
            default:
                throw new IllegalLiveWareUriException("Invalid concept");
            }
        }

        // An upper-case first letter adds a product name segment right after the product id. For
        // example, "/B4/42/Name/7/com.example" gives product id "42", product name "Name", tag
        // code 7 and package "com.example".
        if (Character.isUpperCase(conceptID.charAt(0))) {
            fields |= FIELD_PRODUCTNAME;
        }
        // Product id and tag code fields are mandatory for all concepts
        fields |= FIELD_PRODUCTID | FIELD_TAGCODE;

        // Fields absent from the concept's mask keep these defaults: null strings and 0 integers.
        String productId = null;
        String productName = null;
        String packageName = null;
        String className = null;
        String intentAction = null;
        int tagCode = 0;
        int context = 0;
        int deviceType = 0;
        int concept = CONCEPT_INVALID;

        // Iterate over all segments; the first one (the concept ID) fills the concept field
        for (String segment : segments) {
            // Reached when segments remain but every expected field has already been filled.
            if (fields == FIELD_NONE) {
                throw new IllegalLiveWareUriException("Too many path segments");
            }
            // Topmost remaining field
            int currentField = Integer.highestOneBit(fields);

            // Each segment fills exactly the field of the highest bit still set, and that bit is
            // cleared after the switch.
            switch (currentField) {
            case FIELD_CONCEPT_APPKEY:
                concept = CONCEPT_KEY_TAG;
                break;
            case FIELD_CONCEPT_LAUNCH:
                concept = CONCEPT_LAUNCH;
                break;
            case FIELD_CONCEPT_CONTEXT:
                concept = CONCEPT_CONTEXT;
                // The concept ID is always two characters, so the value is its single second
                // character. Only 0 to 9 parse, so "c7" gives context 7.
                context = parseIntegerOrFail(segment.substring(1));
                break;
            case FIELD_CONCEPT_DEVICE:
                concept = CONCEPT_DEVICE;
                deviceType = parseIntegerOrFail(segment.substring(1));
                break;
            case FIELD_PRODUCTID:
                productId = segment;
                break;
            case FIELD_PRODUCTNAME:
                productName = segment;
                break;
            case FIELD_TAGCODE:
                // Negative numbers parse. An empty segment or non-digit text fails.
                tagCode = parseIntegerOrFail(segment);
                break;
            case FIELD_PACKAGE:
                packageName = segment;
                break;
            case FIELD_SEMC_PACKAGE:
                // For example, segment "app" gives package "com.sonyericsson.extras.app".
                packageName = SEMC_PACKAGE_BASE + segment;
                break;
            case FIELD_CLASS:
                className = segment;
                break;
            case FIELD_INTENT:
                intentAction = segment;
                break;
            default:
                throw new IllegalLiveWareUriException("Unknown field "
                        + Integer.toHexString(currentField));
            }
            // Remove the topmost field bit. Will not be empty until the last segment is read.
            fields &= ~currentField;
        }

        // Reached when the path ended before every field in the mask was consumed.
        if (fields != FIELD_NONE) {
            throw new IllegalLiveWareUriException("Too few path segments");
        }

        if (concept == CONCEPT_DEVICE) {
            // Device type 0 is accepted only when the concept ID was upper case, which supplied a
            // product name.
            if (deviceType == 0 && productName == null) {
                throw new IllegalLiveWareUriException(
                        "Device tag cannot have DeviceType 0 without product name");
            }
        }
        return new LiveWareUri(concept, productId, productName, packageName,
                className, intentAction, tagCode, context, deviceType);
    }

    /**
     * Number errors reach callers as IllegalLiveWareUriException, with the NumberFormatException
     * as cause.
     */
    private static int parseIntegerOrFail(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            throw new IllegalLiveWareUriException(ex);
        }
    }

    /**
     * The Product Name.
     *
     * @return Product Name
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * The concept type, can be one of the predefined types
     * CONCEPT_KEY_TAG, CONCEPT_LAUNCH, CONCEPT_CONTEXT or
     * CONCEPT_DEVICE.
     *
     * @return The concept type
     */
    public int getConcept() {
        return mConcept;
    }

    /**
     * The Class Name.
     *
     * @return Class name
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * The Product ID.
     *
     * @return Product ID
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * The Tag Code.
     *
     * @return Tag code
     */
    public int getTagCode() {
        return mTagCode;
    }

    /**
     * The Context.
     *
     * @return Context
     */
    public int getContext() {
        return mContext;
    }

    /**
     * The Device Type.
     *
     * @return Device Type
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * The Intent Action.
     *
     * @return Intent Action
     */
    public String getIntentAction() {
        return mIntentAction;
    }

    /**
     * An exception thrown to indicate that an Uri was invalid or could not be parsed.
     */
    public static class IllegalLiveWareUriException extends RuntimeException {
        private static final long serialVersionUID = 2621415302462519454L;

        /**
         * Construct an IllegalLiveWareUriException with the specified detail
         * message.
         *
         * @param detailMessage the detail message for this exception.
         */
        public IllegalLiveWareUriException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Construct an IllegalLiveWareUriException with no specified detail
         * message.
         */
        public IllegalLiveWareUriException() {
            super();
        }

        /**
         * Construct an IllegalLiveWareUriException from the specified Throwable.
         *
         * @param throwable the causal Throwable for this exception.
         */
        public IllegalLiveWareUriException(Throwable throwable) {
            super(throwable);
        }
    }
}
