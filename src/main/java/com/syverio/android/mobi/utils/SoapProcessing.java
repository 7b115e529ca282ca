/*
 * Walks an XML response body with a pull parser and hands each element's text to a callback
 * supplied by the caller. Separately, it maps element local names to small integer ids, so a
 * callback can pass its tag name to getTagId and switch on the result. The name-to-id map is
 * per-instance state, built lazily on the first lookup with a non-null tag and reused after that.
 * The two paths share no other state, so parsing can run without any lookup.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapProcessing {
    private static final String TAG = "SoapProcessing";

    /**
     * Ids returned by getTagId; each key stored in init maps to exactly one of these values.
     */
    public static final int SOAP_XML_TOKEN_CNONCE = 1;
    public static final int SOAP_XML_TOKEN_CREDENTIAL = 2;
    public static final int SOAP_XML_TOKEN_ENCRYPTION = 3;
    public static final int SOAP_XML_TOKEN_FILEID = 4;
    public static final int SOAP_XML_TOKEN_FILENAME = 5;
    public static final int SOAP_XML_TOKEN_FILESIGNATURE = 6;
    public static final int SOAP_XML_TOKEN_FILESIZE = 7;
    public static final int SOAP_XML_TOKEN_FLAGS = 8;
    public static final int SOAP_XML_TOKEN_GEOTAG = 9;
    public static final int SOAP_XML_TOKEN_MACADDRESS = 10;
    public static final int SOAP_XML_TOKEN_MERGEDELTA = 11;
    public static final int SOAP_XML_TOKEN_MODE = 12;
    public static final int SOAP_XML_TOKEN_OFFSET = 13;
    public static final int SOAP_XML_TOKEN_SNONCE = 14;
    public static final int SOAP_XML_TOKEN_SUCCESS = 15;
    public static final int SOAP_XML_TOKEN_TRANSFERMODE = 16;
    public static final int SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP = 17;
    public static final int SOAP_XML_TOKEN_UPSYNCALLOWED = 18;

    // Generic SOAP tags
    public static final int SOAP_XML_TOKEN_VALUE = 90;
    public static final int SOAP_XML_TOKEN_REASON = 91;
    public static final int SOAP_XML_TOKEN_TEXT = 92;

    /**
     * Stays null until getTagId first receives a non-null tag; its keys are exact, case-sensitive
     * element names.
     */
    private Map<String, Integer> soapXmlTokenMap;

    private void init() {
        // A capacity of 32 at the default 0.75 load factor gives a resize threshold of 24, so the
        // 20 entries below fit without rehashing.
        soapXmlTokenMap = new HashMap<String, Integer>(32);

        // Lookups are case-sensitive: these names are stored in lower case, so "FileId" misses and
        // yields -1, while the two generic entries below keep their capitalised form.
        soapXmlTokenMap.put("cnonce", SoapProcessing.SOAP_XML_TOKEN_CNONCE);
        soapXmlTokenMap.put("credential", SoapProcessing.SOAP_XML_TOKEN_CREDENTIAL);
        soapXmlTokenMap.put("encryption", SoapProcessing.SOAP_XML_TOKEN_ENCRYPTION);
        soapXmlTokenMap.put("fileid", SoapProcessing.SOAP_XML_TOKEN_FILEID);
        soapXmlTokenMap.put("filename", SoapProcessing.SOAP_XML_TOKEN_FILENAME);
        soapXmlTokenMap.put("filesignature", SoapProcessing.SOAP_XML_TOKEN_FILESIGNATURE);
        soapXmlTokenMap.put("filesize", SoapProcessing.SOAP_XML_TOKEN_FILESIZE);
        soapXmlTokenMap.put("flags", SoapProcessing.SOAP_XML_TOKEN_FLAGS);
        soapXmlTokenMap.put("geotag", SoapProcessing.SOAP_XML_TOKEN_GEOTAG);
        soapXmlTokenMap.put("macaddress", SoapProcessing.SOAP_XML_TOKEN_MACADDRESS);
        soapXmlTokenMap.put("mergedelta", SoapProcessing.SOAP_XML_TOKEN_MERGEDELTA);
        soapXmlTokenMap.put("mode", SoapProcessing.SOAP_XML_TOKEN_MODE);
        soapXmlTokenMap.put("offset", SoapProcessing.SOAP_XML_TOKEN_OFFSET);
        soapXmlTokenMap.put("snonce", SoapProcessing.SOAP_XML_TOKEN_SNONCE);
        soapXmlTokenMap.put("success", SoapProcessing.SOAP_XML_TOKEN_SUCCESS);
        soapXmlTokenMap.put("transfermode", SoapProcessing.SOAP_XML_TOKEN_TRANSFERMODE);
        soapXmlTokenMap.put("transfermodetimestamp", SoapProcessing.SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP);
        soapXmlTokenMap.put("upsyncallowed", SoapProcessing.SOAP_XML_TOKEN_UPSYNCALLOWED);

        // Generic SOAP tags
        soapXmlTokenMap.put("Value", SoapProcessing.SOAP_XML_TOKEN_VALUE);
        soapXmlTokenMap.put("Reason", SoapProcessing.SOAP_XML_TOKEN_REASON);
    }

    /**
     * Resolves an element local name to its id, building the map on first use; returns -1 for a
     * null tag, without building the map, and for any name not stored in init.
     */
    public int getTagId(String tag) {

        // -1 is the "no match" result; no stored id is negative, so callers can test for it
        // directly.
        int tagId = -1;
        if (tag != null) {
            if (soapXmlTokenMap == null) {
                this.init();
            }
            Integer iObj = soapXmlTokenMap.get(tag);
            if (iObj != null) {
                tagId = iObj.intValue();
            }
        }
        return tagId;
    }

    /**
     * Called once per text event inside an element, with the element's local name and its raw
     * text, including whitespace-only text.
     */
    public interface SoapXmlTagParser {
        public void parse(String tagName, String tagValue);
    }

    /**
     * Returns true only when the parser reaches END_DOCUMENT; on malformed input or a read error
     * it logs and returns false, but callbacks already delivered are not undone.
     */
    public boolean parseBodyAsSoapXml(String bodyString, SoapXmlTagParser tagParser) {
        boolean result;

        result = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local part, so an element written
            // as "soap:Reason" reaches the callback as "Reason", which matches the map key.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader (bodyString));
            int eventType = xpp.getEventType();

            // Tracks only the innermost open element, not a stack: in <a><b>x</b>y</a> the
            // callback gets ("b","x"), but "y" is dropped because the end of b cleared the flag.
            // Whitespace between <a> and <b> is reported under "a".
            Boolean bInTag = false;
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG) {
                    bInTag = true;
                    tagName = xpp.getName();
                } else if(eventType == XmlPullParser.END_TAG) {
                    bInTag = false;
                    tagName = null;
                } else if(eventType == XmlPullParser.TEXT) {
                    if (bInTag) {
                        tagParser.parse(tagName, xpp.getText());
                    }
                }
                // Advancing at the end of the loop means the initial START_DOCUMENT event is
                // skipped without any handling.
                eventType = xpp.next();
            }
            // Reached only after the whole document has been consumed without an exception.
            result=true;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "xml pull parser exception");
        } catch (IOException io) {
            Log.e(TAG, "io exception");
        }
        return result;
    }
}
