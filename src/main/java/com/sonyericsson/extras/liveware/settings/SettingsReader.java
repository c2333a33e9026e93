/*
 * Parses a settings XML document into a version number, an ordered list of types, the feature
 * names of each type, and a flat map of setting values keyed as type/feature/key. The static parse
 * method hands the stream to a one-shot SettingsParser. As the SAX reader walks the settings,
 * groups, group and setting elements, the parser's android.sax listeners fill its shared fields,
 * and the finished collections are then passed to the private constructor. A groups element holds
 * one type, each group inside it names one feature, and each setting inside a group supplies
 * either that feature name or a key/value pair.
 */
package com.sonyericsson.extras.liveware.settings;

import android.sax.ElementListener;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads accy data from XML files and creates String Keyed Maps thereof
 *
 */
public class SettingsReader {
    /**
     * The constructor replaces this initial map with the parser's map, so a reader never keeps
     * this empty one.
     */
    private Map<String,String> mSettingsMap = new HashMap<String,String>();
    private int mVersion;
    private List<String> mTypes;
    private Map<String, List<String>> mFeatures;

    /**
     * Gets the version of the settings file
     * @return
     */
    public int getVersion() {
        return mVersion;
    }
    
    /**
     * Gets the value for a specific setting
     * @param key
     * @return the value for the setting, null if not found
     */
    public String getString(String key) {
        return mSettingsMap.get(key);
    }
    
    /**
     * Gets a list of the types found in the settings file
     * @return
     */
    public List<String> getTypes() {
        return mTypes;
    }
    
    /**
     * Gets a list of the features found for a specific type
     * @param type
     * @return
     */
    public List<String> getFeatures(String type) {
        // Returns null for a type that has no completed, unskipped groups element in the parsed
        // file.
        return mFeatures.get(type);
    }

    /**
     * Parse a settings XML file
     * @param inputStream the stream of data
     * @param onlyIncludePredefinedAccys if true only parse data for accessories that should
     * be shown by default
     * @throws IOException
     * @throws {@link MalformedSettingsXMLException} for errors parsing the file
     * @return
     */
    public static SettingsReader parse(InputStream inputStream, boolean onlyIncludePredefinedAccys) throws IOException {
        SettingsParser sp = new SettingsParser();
        SettingsReader settings;
        try {
            // MalformedSettingsXMLException is unchecked, so it passes straight through here, like
            // IOException, once the finally block has closed the stream.
            settings = sp.parse(inputStream, onlyIncludePredefinedAccys);
        } finally {
            // The stream is read once, so it is closed here, whether the parse succeeded or not.
            inputStream.close();
        }
        return settings;
    }

    private SettingsReader(int version, Map<String,String> settings, List<String> types, Map<String, List<String>> features) throws IOException {
        mVersion = version;
        mSettingsMap = settings;
        mTypes = types;
        mFeatures = features;
    }

    /**
     * Unchecked, so it is not in parse's throws clause. It reports missing attributes, an
     * unparsable version and parser setup failures, and it wraps SAX errors with the SAXException
     * as the cause.
     */
    public static class MalformedSettingsXMLException extends RuntimeException {
        private static final long serialVersionUID = -1565491253916982648L;
        public MalformedSettingsXMLException(String string) {
            super(string);
        }

        public MalformedSettingsXMLException(SAXException e) {
            super(e);
        }

        public MalformedSettingsXMLException() {
        }
    }

    /**
     * Holds the state the element listeners share while one document is parsed.
     * SettingsReader.parse makes a new instance on each call, so no state carries over between
     * files.
     */
    static class SettingsParser {
        int mVersion;
        Map<String, String> mSettingsMap = new HashMap<String, String>();
        Map<String, List<String>> mFeatures = new HashMap<String, List<String>>();
        ArrayList<String> mTypes = new ArrayList<String>();
        /**
         * Scratch state for the open elements: the type of the open groups element, the feature
         * names collected for it, the feature named by the open group, and that group's key/value
         * settings until the group ends.
         */
        String mCurrentType;
        ArrayList<String> mCurrentFeatureParameters;
        String mCurrentFeature;
        Map<String,String> mCurrentTypeSettings = new HashMap<String, String>();
        /**
         * Set by a common/predefined setting of 0 when only predefined accessories are wanted.
         * While it is set, the group and groups listeners record nothing, and the end of the
         * groups element resets it.
         */
        boolean mSkipUntilEndOfCurrentGroups = false;

        private SettingsParser() {
        }

        private SettingsReader parse(InputStream inputStream, final boolean onlyIncludePredefinedAccys) throws IOException {
            RootElement rootElement = new RootElement("settings");

            rootElement.setStartElementListener(new StartElementListener() {
                
                @Override
                public void start(Attributes attributes) {
                    // The version attribute is mandatory and must be a plain decimal integer: "3"
                    // gives 3, while "3.0" or a missing attribute aborts the parse.
                    String version = attributes.getValue("version");
                    if (version == null) {
                        throw new MalformedSettingsXMLException("Could not find version information");
                    }
                    try {
                        mVersion = Integer.parseInt(version);
                    } catch (NumberFormatException e) {
                        throw new MalformedSettingsXMLException("invalid version string: "+version);
                    }
                }
            });
            // requireChild makes android.sax report a parse error when a parent lacks this child.
            // So the file needs at least one groups, each groups at least one group, and each
            // group at least one setting.
            Element groupsElement = rootElement.requireChild("groups");

            groupsElement.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    if (!mSkipUntilEndOfCurrentGroups) {
                        mCurrentType = attributes.getValue("type");
                        if (mCurrentType == null) {
                            throw new MalformedSettingsXMLException("Type not specified");
                        }
                        // Each type gets a fresh feature list, which end() stores in mFeatures.
                        mCurrentFeatureParameters = new ArrayList<String>();
                    }
                }
                @Override
                public void end() {
                    if (!mSkipUntilEndOfCurrentGroups) {
                        // A type seen in two groups elements is listed twice in mTypes, but
                        // mFeatures keeps only the later list.
                        mTypes.add(mCurrentType);
                        mFeatures.put(mCurrentType, mCurrentFeatureParameters);
                    } else {
                        // The skipped type's unfinished group leaves nothing to the next type.
                        mCurrentTypeSettings.clear();
                        mCurrentFeature = null;
                    }
                    mSkipUntilEndOfCurrentGroups = false;
                }
            });

            Element groupElement = groupsElement.requireChild("group");
            groupElement.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    if (!mSkipUntilEndOfCurrentGroups) {
                        // Every group needs a setting with key feature; otherwise its settings
                        // have no feature name to be filed under.
                        if (mCurrentFeature == null) {
                            throw new MalformedSettingsXMLException("No feature specified for type "+mCurrentType);
                        }
                        // Keys are built as type/feature/key: type headset, feature common and
                        // setting key predefined give headset/common/predefined. After each put,
                        // the builder is cut back to the prefix length, so one builder serves all
                        // keys.
                        StringBuilder keyBuilder = new StringBuilder(mCurrentType
                                + "/" + mCurrentFeature + "/");
                        int keyBuilderLength = keyBuilder.length();
                        for (String key : mCurrentTypeSettings.keySet()) {
                            keyBuilder.append(key);
                            mSettingsMap.put(keyBuilder.toString(), mCurrentTypeSettings.get(key));
                            keyBuilder.setLength(keyBuilderLength);
                        }
                        // Clearing and nulling here keeps one group's settings and feature from
                        // leaking into the next group of the same type.
                        mCurrentTypeSettings.clear();
                        mCurrentFeatureParameters.add(mCurrentFeature);
                        mCurrentFeature = null;
                    }
                }
            });

            Element groupSettingElement = groupElement.requireChild("setting");
            groupSettingElement.setTextElementListener(new TextElementListener() {
                String currentKey = null;                

                @Override
                public void end(String body) {
                    // The skip test needs the feature setting to come earlier in the same group
                    // than predefined, because only a feature setting sets mCurrentFeature. A
                    // predefined 0 placed before it is stored as an ordinary setting.
                    if (onlyIncludePredefinedAccys && mCurrentFeature != null && 
                            mCurrentFeature.equals("common") && 
                            currentKey.equals("predefined") &&
                            body.equals("0")) {
                        // skip this and the rest
                        mSkipUntilEndOfCurrentGroups = true;
                    }
                    else if (isFeatureElement()) {
                        // The connectlaunch feature name is mapped to applaunch.
                        mCurrentFeature = body.replace("connectlaunch", "applaunch");
                    }
                    else {
                        // Regular setting for the current feature.
                        mCurrentTypeSettings.put(currentKey, body);
                    }
                }
                @Override
                public void start(Attributes attributes) {
                    // While skipping, currentKey keeps its last value. Whatever end() then puts in
                    // mCurrentTypeSettings is cleared when the groups element ends.
                    if (!mSkipUntilEndOfCurrentGroups) {
                        currentKey = attributes.getValue("key");
                        if (currentKey == null) {
                            throw new MalformedSettingsXMLException("Missing key in setting");
                        }
                    }
                }

                private boolean isFeatureElement() {
                    return currentKey != null && currentKey.equals("feature");
                }
            });

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // android.sax matches local names, which a parser fills only when namespace aware.
            spf.setNamespaceAware(true);
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
            } catch (ParserConfigurationException e) {
                // Setup failures are reported with neither a cause nor a message.
                throw new MalformedSettingsXMLException();
            } catch (SAXException e) {
                throw new MalformedSettingsXMLException();
            }
            XMLReader xr;
            try {
                xr = sp.getXMLReader();
            } catch (SAXException e) {
                throw new MalformedSettingsXMLException();
            }
            // Don't resolve external entities where the parser supports it
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Feature not supported by this parser
            }

            InputSource source = new InputSource(inputStream);
            // The stream is read as UTF-8 regardless of any encoding the document declares.
            source.setEncoding("utf-8");
            xr.setContentHandler(rootElement.getContentHandler());
            try {
                xr.parse(source);
            } catch (SAXException e) {
                throw new MalformedSettingsXMLException(e);
            }
            // The reader receives the parser's own collections, not copies.
            return new SettingsReader(mVersion, mSettingsMap, mTypes, mFeatures);
        }

    }

}
