/*
 * Static helpers shared by the login classes: posting SOAP requests, building HTTP clients,
 * reading streams, making timestamp bounds, serializing and parsing XML, and computing HMAC-SHA1
 * and SHA-1 digests in Base64. The request path is getOkHttpClient to build a client, then
 * invokeSoapRequest to post the envelope and return the body text. nodeToString is the common
 * serializer: the response classes use it to keep elements whole, and getSHA1Hash digests its
 * output. The two date methods share one formatter set to UTC in the static block.
 */
package com.talmezo.cdiengage.MHA;

import android.util.Base64;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.ssl.SSLContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MhaWebServiceUtility {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    /**
     * The literal 'Z' in the pattern is correct only because the static block fixes the zone to
     * UTC.
     */
    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final Logger logger = LoggerFactory.getLogger("MhaWebServiceUtility");

    static {
        DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the body text for any status, error replies included; 200 and 500 pass without an
     * error log, since SOAP faults commonly arrive with status 500. Returns null only when the
     * call or the body read throws.
     */
    public static String invokeSoapRequest(OkHttpClient httpClient, String host, String requestContent) {
        new HttpPost(host);
        Response resp = null;

        try {
            MediaType mediaType = MediaType.parse("application/soap+xml;charset=UTF-8");
            RequestBody body = RequestBody.create(mediaType, requestContent);
            Request request = new Request.Builder()
                    .url(host)
                    .addHeader("Content-Type", "application/soap+xml;charset=UTF-8")
                    .addHeader("action", "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")
                    .post(body)
            .build();
            logger.debug("requesting the url:" + request);
            resp = httpClient.newCall(request).execute();
            logger.debug("response:" + resp);
            int status = resp.code();
            if (status != 200 && status != 500) {
                logger.error("Response Error: "+ resp.message());
            }

            // string() reads the whole body into memory and closes it.
            return resp.body().string();

        } catch (Exception e) {
            logger.error("The following Error occurred while making the server request: " + e.getMessage() + "  - printing stacktrace:", e);
            if (resp != null) {
                try {
                    resp.body().close();
                } catch (Exception closeException) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Builds an Apache client with 10-second connect, socket and pool timeouts, no retries, no
     * redirects and no connection state; any setup failure falls back to the library's default
     * client, which has none of these settings.
     */
    public static CloseableHttpClient getHttpClient() {

        CloseableHttpClient httpClient;
        try {

            SSLContextBuilder builder = new SSLContextBuilder();
            // Server certificates are checked against the platform's trust store
            builder.loadTrustMaterial((KeyStore) null, null);
            SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(builder.build());
            // 10 * 1000 ms = 10 seconds, used for all three timeouts.
            final int socketTimeout = 10 * 1000;
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout)
                    .setConnectTimeout(socketTimeout).setConnectionRequestTimeout(socketTimeout)
                    .setStaleConnectionCheckEnabled(false).build();
            httpClient = HttpClients.custom().setSSLSocketFactory(sslConnectionFactory)
                    .setDefaultRequestConfig(requestConfig).disableAutomaticRetries().disableConnectionState()
                    .disableRedirectHandling().build();

        } catch (NoSuchAlgorithmException e) {
            logger.error(
                    "NoSuchAlgorithmException occurred while getting the httpClient, return a default client - Stack Trace:",
                    e);
            return HttpClients.createDefault();
        } catch (Exception e) {
            logger.error("An exception occurred while getting the httpClient, return a default client - Stack Trace:");
            e.printStackTrace();
            return HttpClients.createDefault();
        }

        return httpClient;

    }

    /**
     * Each call builds a new client; reads may block for up to an hour, and COMPATIBLE_TLS admits
     * older TLS versions and cipher suites.
     */
    public static OkHttpClient getOkHttpClient() {

        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS) // change default connection timeout
                .readTimeout(1, TimeUnit.HOURS) // how long the socket should block when reading
                .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS))
                .build();

    }

    /**
     * Reads the whole stream as text in 1024-char chunks with the default charset and closes it; a
     * null stream or a read error gives an empty string.
     */
    public static String readFromFile(InputStream inputStream) {

        String content = "";
        if (inputStream != null) {
            try {
                InputStreamReader isr = new InputStreamReader(inputStream);
                char[] inputBuffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                // read returns -1 at the end of the stream, and the n > 0 test stops the loop
                // there.
                for (int n = isr.read(inputBuffer); n > 0; n = isr.read(inputBuffer)) {
                    sb.append(inputBuffer, 0, n);
                }
                inputStream.close();
                content = sb.toString();
            } catch (Exception e) {
                logger.error("An error occurred reading the file from disk - printing stacktrace", e);
            }
        }
        return content;
    }

    /**
     * Start of the validity window, five minutes before now: a call at 12:00:00 UTC yields a value
     * ending in T11:55:00Z.
     */
    public static String getNotBeforeDateAndTime() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -5);
        return DATE_TIME_FORMAT.format(now.getTime());
    }

    /**
     * End of the window, ten minutes after now, so together the two bounds span 15 minutes.
     */
    public static String getNotOnOrAfterDateAndTime() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 10); // default time
        return DATE_TIME_FORMAT.format(now.getTime());
    }

    /**
     * Serializes a node to XML text without the <?xml ...?> declaration; on a transform error,
     * whatever was written so far, possibly nothing, is returned.
     */
    public static String nodeToString(Node node) {
        StringWriter writer = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
        } catch (TransformerException e) {
            logger.error("Unable to serialize the node - printing stacktrace", e);
        }
        return writer.toString();
    }

    /************************
     * DOM utilities
     **********************/
    public static Document toDom(String xmlString) {
        // Stays null when the string cannot be parsed.
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));

            doc = db.parse(is);
        } catch (Exception e) {
            logger.error("", e);
        }
        return doc;
    }

    /**
     * Searches by exact tag name, then returns the first match whose name contains nodeName, or
     * null. Because getElementsByTagName already matches exactly, the first element is returned
     * whenever any exist.
     */
    public static Node getNode(Document doc, String nodeName) {
        NodeList nodeList = doc.getElementsByTagName(nodeName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeName().contains(nodeName)) {
                return node;
            }
        }
        return null;
    }

    public static void printLongDebugString(String printString) {
        return;
    }

    /**
     * The key is Base64-decoded before use, so it must be the Base64 form of the secret; any
     * failure, bad key input included, surfaces as SignatureException. Base64.DEFAULT output ends
     * with a line break.
     */
    public static String calculateRFC2104HMAC(byte[] data, String key) throws SignatureException {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), HMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data);
            String result = Base64.encodeToString(rawHmac, Base64.DEFAULT);
            logger.debug("HMAC Value: " + result);
            return result;

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    // SHA-1 digest of the node's string form, Base64 encoded
    public static String getSHA1Hash(Node node) throws ParserConfigurationException, IOException, SAXException,
            NoSuchAlgorithmException, TransformerFactoryConfigurationError, TransformerException {

        String nodeAsString = nodeToString(node);
        logger.debug("Node Value: " + nodeAsString);
        // Bytes use the platform default charset, and the digest covers the serialized text, so
        // any change in serialization changes the hash.
        byte[] nodeBytes = nodeAsString.getBytes();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(nodeBytes);
        // As with the HMAC, Base64.DEFAULT output ends in a newline.
        String result = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        logger.debug("Timestamp Hash: " + result);
        return result;
    }
}
