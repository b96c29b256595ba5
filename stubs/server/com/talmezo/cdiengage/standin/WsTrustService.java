// Stand-in for the two WS-Trust 1.3 security token services of sign-in (SOAP 1.2): the identity
// provider, which issues a token and its proof key for a user's name and password (a fault for
// wrong ones), and the federation provider, which takes that token with its header timestamp
// signed by the proof key and issues a token for the relying party named in AppliesTo (UAA).
// Users and issued tokens are kept in memory; a token stands for its id.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WsTrustService {
    static final String IDP_HOST = "configurator-us.example";
    static final String IDP_PATH = "/FFTSTS/service.svc/UserName";
    static final String FEDERATION_HOST = "sts-us.example";
    static final String FEDERATION_PATH = "/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
    private static final String TRUST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    /** A token this service issued: whom it stands for, and its proof key or its audience. */
    static final class Token {
        final String user;
        final String secretOrAudience;

        Token(String user, String secretOrAudience) {
            this.user = user;
            this.secretOrAudience = secretOrAudience;
        }
    }

    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, Token> IDP_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Token> FEDERATION_TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private WsTrustService() {
    }

    static void install(StandinServer server) {
        server.route(IDP_HOST, IDP_PATH, WsTrustService::issue);
        server.route(FEDERATION_HOST, FEDERATION_PATH, WsTrustService::exchange);
        server.onReset(() -> {
            PASSWORDS.clear();
            IDP_TOKENS.clear();
            FEDERATION_TOKENS.clear();
        });
    }

    public static void addUser(String username, String password) {
        PASSWORDS.put(username, password);
    }

    /**
     * Takes back a token the federation provider issued (each is good once): its user, and the
     * relying party it was issued for. Null for a token it did not issue.
     */
    static Token redeem(String tokenId) {
        return tokenId == null ? null : FEDERATION_TOKENS.remove(tokenId);
    }

    private static void issue(HttpExchange exchange, String body) throws IOException {
        Document request = issueRequest(body);
        if (request == null) {
            fault(exchange, "a:InvalidRequest", "The request is not a WS-Trust issue request.");
            return;
        }
        String user = Xml.text(request, "Username");
        String password = Xml.text(request, "Password");
        if (user == null || password == null || !password.equals(PASSWORDS.get(user))) {
            fault(exchange, "a:FailedAuthentication", "The user name or password is incorrect.");
            return;
        }
        String id = "_" + UUID.randomUUID();
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String key = Base64.getEncoder().encodeToString(secret);
        IDP_TOKENS.put(id, new Token(user, key));
        reply(exchange, "<trust:RequestedSecurityToken><EncryptedAssertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + encryptedData(id) + "</EncryptedAssertion></trust:RequestedSecurityToken>"
                + "<trust:RequestedAttachedReference>"
                + "<o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID\">" + id + "</o:KeyIdentifier>"
                + "</o:SecurityTokenReference></trust:RequestedAttachedReference>"
                + "<trust:RequestedProofToken><trust:BinarySecret>" + key + "</trust:BinarySecret></trust:RequestedProofToken>");
    }

    /**
     * The IdP token in the header must be one the identity provider issued, and the signature must
     * cover the exact text of the header's timestamp, which must not have expired.
     */
    private static void exchange(HttpExchange exchange, String body) throws IOException {
        Document request = issueRequest(body);
        if (request == null) {
            fault(exchange, "a:InvalidRequest", "The request is not a WS-Trust issue request.");
            return;
        }
        String id = Xml.text(request, "KeyIdentifier");
        Token idpToken = id == null ? null : IDP_TOKENS.get(id);
        String presented = Xml.first(request, "EncryptedAssertion") == null ? null
                : Xml.text(Xml.first(request, "EncryptedAssertion"), "CipherValue");
        if (idpToken == null || !id.equals(presented)) {
            fault(exchange, "a:InvalidSecurityToken", "The security token was not issued by the identity provider.");
            return;
        }
        String timestamp = exact(body, "Timestamp");
        String signedInfo = exact(body, "SignedInfo");
        try {
            String digest = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(timestamp.getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(idpToken.secretOrAudience), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.getBytes(StandardCharsets.UTF_8)));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (!digest.equals(compact(Xml.text(request, "DigestValue")))
                    || !signature.equals(compact(Xml.text(request, "SignatureValue")))
                    || format.parse(Xml.text(request, "Expires")).before(new Date())) {
                throw new SecurityException();
            }
        } catch (Exception e) {
            fault(exchange, "a:FailedCheck", "The message signature is not valid.");
            return;
        }
        Element appliesTo = Xml.first(request, "AppliesTo");
        String audience = appliesTo == null ? null : Xml.text(appliesTo, "Address");
        String tokenId = "_" + UUID.randomUUID();
        FEDERATION_TOKENS.put(tokenId, new Token(idpToken.user, audience == null ? "" : audience));
        reply(exchange, "<trust:RequestedSecurityToken>" + encryptedData(tokenId) + "</trust:RequestedSecurityToken>");
    }

    /** The request if it is a SOAP 1.2 WS-Trust issue request, else null. */
    private static Document issueRequest(String body) {
        Document request = Xml.parse(body);
        boolean issue = request != null && Xml.SOAP12.equals(request.getDocumentElement().getNamespaceURI())
                && (TRUST + "/Issue").equals(Xml.text(request, "RequestType"));
        return issue ? request : null;
    }

    /** The exact text of the first element with this local name, as it appears in the message. */
    private static String exact(String body, String localName) {
        Matcher m = Pattern.compile("<(\\w+:)?" + localName + "[\\s>].*?</(\\w+:)?" + localName + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group() : "";
    }

    private static String compact(String base64) {
        return base64 == null ? "" : base64.replaceAll("\\s", "");
    }

    private static String encryptedData(String tokenId) {
        return "<xenc:EncryptedData xmlns:xenc=\"" + XENC + "\" Type=\"" + XENC + "Element\"><xenc:CipherData><xenc:CipherValue>"
                + tokenId + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>";
    }

    private static void reply(HttpExchange exchange, String response) throws IOException {
        StandinServer.respond(exchange, 200, "application/soap+xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"" + Xml.SOAP12 + "\"><s:Body>"
                        + "<trust:RequestSecurityTokenResponseCollection xmlns:trust=\"" + TRUST + "\"><trust:RequestSecurityTokenResponse>"
                        + response
                        + "</trust:RequestSecurityTokenResponse></trust:RequestSecurityTokenResponseCollection>"
                        + "</s:Body></s:Envelope>");
    }

    private static void fault(HttpExchange exchange, String subcode, String reason) throws IOException {
        StandinServer.respond(exchange, 500, "application/soap+xml; charset=utf-8", Xml.soap12Fault(subcode, reason));
    }
}
