/*
 * Walks an XML body with a namespace-aware pull parser and passes each text read after a start
 * tag, and before any further tag, to a caller-supplied callback with that element's local name.
 * Separately, getTagId turns tag names into the integer token constants declared here, using a map
 * built on first use, so a callback can switch on an int instead of comparing strings.
 */
package fi.bralanor.card.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapProcessing {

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

	public static final int SOAP_XML_TOKEN_VALUE = 90;

	public static final int SOAP_XML_TOKEN_REASON = 91;

	public static final int SOAP_XML_TOKEN_TEXT = 92;

	public static final int SOAP_XML_TOKEN_FWVERSION = 93;

	private final Logger logger = LoggerFactory.getLogger(SoapProcessing.class);

	/**
	 * Null until the first getTagId call with a non-null tag builds it through init.
	 */
	private Map<String, Integer> soapXmlTokenMap;

	/**
	 * Returns -1 for a null or unknown tag. Lookup is case-sensitive, so "offset" gives 13 but
	 * "Offset" gives -1, while "Value" and "Reason" match only when capitalized.
	 */
	public int getTagId(String tag) {
		int i = -1;
		if (tag != null) {
			if (soapXmlTokenMap == null) {
				init();
			}
			Integer val = soapXmlTokenMap.get(tag);
			if (val != null) {
				i = val;
			}
		}
		return i;
	}

	private void init() {
		soapXmlTokenMap = new HashMap<String, Integer>(32);

		soapXmlTokenMap.put("cnonce", SOAP_XML_TOKEN_CNONCE);
		soapXmlTokenMap.put("credential", SOAP_XML_TOKEN_CREDENTIAL);
		soapXmlTokenMap.put("encryption", SOAP_XML_TOKEN_ENCRYPTION);
		soapXmlTokenMap.put("fileid", SOAP_XML_TOKEN_FILEID);
		soapXmlTokenMap.put("filename", SOAP_XML_TOKEN_FILENAME);
		soapXmlTokenMap.put("filesignature", SOAP_XML_TOKEN_FILESIGNATURE);
		soapXmlTokenMap.put("filesize", SOAP_XML_TOKEN_FILESIZE);
		soapXmlTokenMap.put("flags", SOAP_XML_TOKEN_FLAGS);
		soapXmlTokenMap.put("geotag", SOAP_XML_TOKEN_GEOTAG);
		soapXmlTokenMap.put("macaddress", SOAP_XML_TOKEN_MACADDRESS);
		soapXmlTokenMap.put("mergedelta", SOAP_XML_TOKEN_MERGEDELTA);
		soapXmlTokenMap.put("mode", SOAP_XML_TOKEN_MODE);
		soapXmlTokenMap.put("offset", SOAP_XML_TOKEN_OFFSET);
		soapXmlTokenMap.put("snonce", SOAP_XML_TOKEN_SNONCE);
		soapXmlTokenMap.put("success", SOAP_XML_TOKEN_SUCCESS);
		soapXmlTokenMap.put("transfermode", SOAP_XML_TOKEN_TRANSFERMODE);
		soapXmlTokenMap.put("transfermodetimestamp", SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP);
		soapXmlTokenMap.put("upsyncallowed", SOAP_XML_TOKEN_UPSYNCALLOWED);
		// These two tokens are mapped in CamelCase.
		soapXmlTokenMap.put("Value", SOAP_XML_TOKEN_VALUE);
		soapXmlTokenMap.put("Reason", SOAP_XML_TOKEN_REASON);

		soapXmlTokenMap.put("fwversion", SOAP_XML_TOKEN_FWVERSION);
	}

	public boolean parseBodyAsSoapXml(String bodyString, SoapXmlTagParser tagParser) {
		boolean success = false;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName yields the local name, so "soap:Body" reaches the
			// callback as "Body" and the map keys need no prefix.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// A null body makes the StringReader constructor throw NullPointerException, which the
			// catches below do not handle.
			xpp.setInput(new StringReader(bodyString));
			int eventType = xpp.getEventType();

			// Cleared on every end tag, so for "<a>x<b>y</b>z</a>" the callback gets ("a","x") and
			// ("b","y") but never "z". Whitespace right after a start tag is passed the same way.
			Boolean inTag = false;
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					inTag = true;
					currentTag = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					inTag = false;
					currentTag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					if (inTag) {
						tagParser.parse(currentTag, xpp.getText());
					}
				}
				eventType = xpp.next();
			}
			// Reached only when the whole document parses. On a parser or IO error false is
			// returned, though the callback may already have run for earlier elements.
			success = true;
		} catch (XmlPullParserException e) {
			logger.error("XmlPullParserException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
		}
		return success;
	}

	public static interface SoapXmlTagParser {

		/**
		 * Called once per passed text node with the element's local name and its raw, untrimmed
		 * text.
		 */
		void parse(String currentTag, String tagValue);
	}

}
