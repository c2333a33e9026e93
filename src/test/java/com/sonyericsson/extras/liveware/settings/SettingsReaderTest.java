/*
 * Checks that SettingsReader turns a settings XML document into a version number, an ordered list
 * of group types, a feature list per type and string values looked up by a "type/feature/key"
 * path. It also checks that the predefined-only mode drops every type whose group has predefined
 * set to 0. A second test feeds five broken documents and expects each one to be refused with
 * MalformedSettingsXMLException. Both tests go through the parse helper, which wraps a string as a
 * UTF-8 byte stream.
 */
package com.sonyericsson.extras.liveware.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsReaderTest {

    /**
     * Three types: Dock has two groups, one of them written as connectlaunch with an intent key.
     * Hidden has predefined 0 and a name. After has predefined 1. Hidden sits between two
     * predefined types so the test can check that skipping it leaks nothing into After.
     */
    private static final String XML = "<settings version=\"3\">"
            + "<groups type=\"Dock\"><group>"
            + "<setting key=\"feature\">common</setting><setting key=\"predefined\">1</setting>"
            + "</group><group>"
            + "<setting key=\"feature\">connectlaunch</setting>"
            + "<setting key=\"intent\">a.ATTACHED</setting>"
            + "</group></groups>"
            + "<groups type=\"Hidden\"><group>"
            + "<setting key=\"feature\">common</setting><setting key=\"name\">Hidden one</setting>"
            + "<setting key=\"predefined\">0</setting>"
            + "</group></groups>"
            + "<groups type=\"After\"><group>"
            + "<setting key=\"feature\">common</setting><setting key=\"predefined\">1</setting>"
            + "</group></groups>"
            + "</settings>";

    private static SettingsReader parse(String xml, boolean predefinedOnly) throws Exception {
        return SettingsReader.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                predefinedOnly);
    }

    @Test
    public void typesFeaturesAndKeys() throws Exception {
        SettingsReader all = parse(XML, false);
        assertEquals(3, all.getVersion());
        // Types come back in document order, not sorted.
        assertEquals(Arrays.asList("Dock", "Hidden", "After"), all.getTypes());
        // connectlaunch is read as applaunch.
        assertEquals(Arrays.asList("common", "applaunch"), all.getFeatures("Dock"));
        // The path uses the feature name as read, applaunch, even though the XML says
        // connectlaunch.
        assertEquals("a.ATTACHED", all.getString("Dock/applaunch/intent"));
        assertEquals("Hidden one", all.getString("Hidden/common/name"));

        // Only predefined types are kept when asked.
        SettingsReader predefined = parse(XML, true);
        // Hidden is dropped because its common group has predefined 0, while Dock and After both
        // have 1.
        assertEquals(Arrays.asList("Dock", "After"), predefined.getTypes());
        assertNull(predefined.getString("Hidden/common/name"));
        // The skipped type's settings do not pass to the next type.
        assertNull(predefined.getString("After/common/name"));
        // A dropped type yields null here rather than an empty list.
        assertNull(predefined.getFeatures("Hidden"));
    }

    @Test
    public void malformedFilesAreRefused() throws Exception {
        // Each document lacks exactly one required piece, as marked at the end of its line.
        String[] bad = {
            "<settings><groups type=\"A\"><group><setting key=\"feature\">common</setting>"
                    + "</group></groups></settings>",                         // no version
            "<settings version=\"x\"><groups type=\"A\"/></settings>",       // bad version
            "<settings version=\"1\"><groups type=\"A\"><group><setting key=\"k\">v</setting>"
                    + "</group></groups></settings>",                         // no feature
            "<settings version=\"1\"><groups><group><setting key=\"feature\">common</setting>"
                    + "</group></groups></settings>",                         // no type
            "<settings version=\"1\"></settings>",                           // no groups
        };
        // The AssertionError thrown by fail is not a MalformedSettingsXMLException, so it escapes
        // the catch and fails the test whenever a document is accepted.
        for (String xml : bad) {
            try {
                parse(xml, false);
                fail("accepted " + xml);
            } catch (SettingsReader.MalformedSettingsXMLException expected) {
            }
        }
    }
}
