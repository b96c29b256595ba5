// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the ksoap2 library is
// not served by any registry): a SOAP 1.1 envelope. write() serializes bodyOut (a SoapObject tree)
// into Envelope/Body; parse() reads a reply envelope and sets bodyIn to the first Body element, as
// a SoapObject or a SoapFault.
package org.ksoap2.serialization;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    /** The version number callers pass for SOAP 1.1. */
    private static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** true: simple-valued properties are written in their parent's namespace; false: unqualified. */
    public boolean dotNet;
    /** false: simple values carry an xsi:type attribute. */
    public boolean implicitTypes;
    /** The request body object, set by setOutputSoapObject. */
    public Object bodyOut;
    /** The reply body after a call: a SoapObject, a SoapFault, or null for an empty Body. */
    public Object bodyIn;

    private boolean addAdornments = true;
    private MarshalDate dateMarshal;
    private int prefixCount;

    public SoapSerializationEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("Only SOAP 1.1 (" + VER11 + ") is supported, not " + version);
        }
    }

    /** true marks the body object with the SOAP encoding root attribute (c:root="1"). */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    void setDateMarshal(MarshalDate dateMarshal) {
        this.dateMarshal = dateMarshal;
    }

    /* ---------------- writing ---------------- */

    public void write(XmlSerializer xs) throws IOException {
        prefixCount = 0;
        xs.setPrefix("i", XSI);
        xs.setPrefix("d", XSD);
        if (addAdornments) {
            xs.setPrefix("c", ENC);
        }
        xs.setPrefix("v", ENV);
        xs.startTag(ENV, "Envelope");
        xs.startTag(ENV, "Header");
        xs.endTag(ENV, "Header");
        xs.startTag(ENV, "Body");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            startElement(xs, body.getNamespace(), body.getName());
            if (addAdornments) {
                xs.attribute(ENC, "root", "1");
            }
            writeProperties(xs, body);
            xs.endTag(namespaceOf(body.getNamespace()), body.getName());
        }
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
    }

    private void writeProperties(XmlSerializer xs, SoapObject parent) throws IOException {
        for (int i = 0; i < parent.getPropertyCount(); i++) {
            String name = parent.getPropertyName(i);
            Object value = parent.getProperty(i);
            if (value instanceof SoapObject) {
                // A nested object is written in its own namespace.
                SoapObject child = (SoapObject) value;
                startElement(xs, child.getNamespace(), name);
                writeProperties(xs, child);
                xs.endTag(namespaceOf(child.getNamespace()), name);
            } else {
                String namespace = dotNet ? namespaceOf(parent.getNamespace()) : "";
                startElement(xs, namespace, name);
                if (value == null) {
                    xs.attribute(XSI, "nil", "true");
                } else {
                    if (!implicitTypes) {
                        xs.attribute(XSI, "type", "d:" + xsdType(value));
                    }
                    xs.text(valueText(value));
                }
                xs.endTag(namespace, name);
            }
        }
    }

    /** Binds a prefix n0, n1, ... to a namespace the first time it is used. */
    private void startElement(XmlSerializer xs, String namespace, String name) throws IOException {
        String ns = namespaceOf(namespace);
        if (ns.length() > 0 && xs.getPrefix(ns, false) == null) {
            xs.setPrefix("n" + prefixCount++, ns);
        }
        xs.startTag(ns, name);
    }

    private static String namespaceOf(String namespace) {
        return namespace == null ? "" : namespace;
    }

    private String valueText(Object value) {
        if (value instanceof Date && dateMarshal != null) {
            return dateMarshal.format((Date) value);
        }
        return value.toString();
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        if (value instanceof Date) return "dateTime";
        return "string";
    }

    /* ---------------- reading ---------------- */

    /** The parser must be at the start of the document. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())
                && ENV.equals(parser.getNamespace())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            SoapFault fault = new SoapFault();
            fault.parse(parser);
            bodyIn = fault;
        } else {
            bodyIn = readValue(parser);
        }
    }

    /**
     * Reads the element the parser stands on, leaving the parser on its end tag. An element with
     * child elements becomes a SoapObject named after it, with one property per child; a text-only
     * element becomes its text (or a Date for an xsd:dateTime typed one when MarshalDate is
     * registered); xsi:nil="true" becomes null; an element with neither text nor children carries
     * no type information and becomes an empty "anyType" SoapObject.
     */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(XSI, "nil");
        String type = parser.getAttributeValue(XSI, "type");
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readValue(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name);
            }
            event = parser.next();
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        if (object != null) {
            return object;
        }
        if (text.length() == 0) {
            return new SoapObject(namespace, "anyType");
        }
        if (dateMarshal != null && type != null && type.endsWith(":dateTime")) {
            try {
                return dateMarshal.parse(text.toString());
            } catch (ParseException e) {
                throw new XmlPullParserException("Bad xsd:dateTime value in " + name + ": " + text);
            }
        }
        return text.toString();
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
