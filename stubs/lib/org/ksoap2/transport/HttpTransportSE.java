// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (the ksoap2 library is not served by
// any registry): posts a SOAP 1.1 envelope over java.net.HttpURLConnection and reads the reply
// envelope back into the same envelope object (bodyIn).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    /** When true, call() keeps the request and reply text in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;

    /** timeout, in milliseconds, applies to connecting and to each read. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends envelope.bodyOut with the SOAPAction header (soapAction, or "" when null) and the given
     * headers, which replace any header of the same name. The reply is parsed into
     * envelope.bodyIn; a SOAP fault becomes a SoapFault there, whatever the HTTP status. A non-2xx
     * reply without a SOAP fault throws HttpResponseException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws HttpResponseException, IOException, XmlPullParserException {
        envelope.bodyIn = null;
        requestDump = null;
        responseDump = null;

        ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(requestBytes, "UTF-8");
        envelope.write(serializer);
        serializer.flush();
        byte[] request = requestBytes.toByteArray();
        if (debug) {
            requestDump = new String(request, "UTF-8");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = readAll(in);
            if (debug) {
                responseDump = new String(response, "UTF-8");
            }
            boolean ok = status >= 200 && status < 300;

            if (response.length == 0) {
                if (ok) {
                    return;
                }
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            }
            try {
                envelope.parse(newParser(response));
            } catch (XmlPullParserException e) {
                if (ok) {
                    throw e;
                }
                envelope.bodyIn = null;
            }
            if (!ok && !(envelope.bodyIn instanceof SoapFault)) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static XmlPullParser newParser(byte[] data) throws XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
