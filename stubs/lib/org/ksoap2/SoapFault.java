// Stand-in for ksoap2's org.ksoap2.SoapFault (the ksoap2 library is not served by any registry):
// a SOAP 1.1 Fault read from a reply body, with its faultcode, faultstring and the detail element
// as a kxml2 kdom tree.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    /** The Fault's detail element with all its content, or null when the fault has none. */
    public Element detail;

    /**
     * Reads a Fault element. The parser must stand on the Fault start tag and is left on its end
     * tag.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Fault");
        int type = parser.nextTag();
        while (type == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultcode".equals(name)) {
                faultcode = parser.nextText();
                type = parser.nextTag();
            } else if ("faultstring".equals(name)) {
                faultstring = parser.nextText();
                type = parser.nextTag();
            } else if ("detail".equals(name)) {
                detail = new Element();
                detail.setNamespace(parser.getNamespace());
                detail.setName(name);
                // kdom reads the whole element and moves one token past its end tag.
                detail.parse(parser);
                type = parser.getEventType();
                if (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG) {
                    type = parser.nextTag();
                }
            } else {
                skip(parser);
                type = parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "Fault");
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
