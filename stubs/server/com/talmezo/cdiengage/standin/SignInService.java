// Stand-in for the organisation's sign-in services on the STS hosts of the AQM environments: an
// OpenID Connect provider (discovery, authorization code with PKCE for the user the run or test
// names, token and refresh grants) and the STS's conversion of its access tokens into SAML
// assertions for a tenant of the user's enterprise. The other AQM stand-ins know the caller by
// the assertion it sends.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInService {

    static final String[] STS_HOSTS = {"sts-rd.example", "sts-di.example", "sts-ct.example", "sts-qa.example", "sts-gateway.example"};
    private static final String BASE = "/CoreSTS";
    private static final Pattern ASSERTION_ID = Pattern.compile("<saml:Assertion [^>]*ID=\"([^\"]+)\"");

    /**
     * Whom an assertion speaks for.
     */
    public static final class Subject {
        public final String email;
        public final String enterpriseId;
        public final String tenant;

        Subject(String email, String enterpriseId, String tenant) {
            this.email = email;
            this.enterpriseId = enterpriseId;
            this.tenant = tenant;
        }
    }

    private static final class Grant {
        final String issuer;
        final String clientId;
        final String redirectUri;
        final String nonce;
        final String codeChallenge;
        final String email;
        final String enterpriseId;

        Grant(String issuer, Map<String, String> request, String email, String enterpriseId) {
            this.issuer = issuer;
            this.clientId = request.get("client_id");
            this.redirectUri = request.get("redirect_uri");
            this.nonce = request.get("nonce");
            this.codeChallenge = request.get("code_challenge");
            this.email = email;
            this.enterpriseId = enterpriseId;
        }
    }

    private static final byte[] SECRET = new byte[32];
    private static volatile String userEmail;
    private static volatile String userEnterpriseId;
    private static volatile int accessTokenLifetime = 3600;
    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Subject> assertions = new ConcurrentHashMap<>();

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    private SignInService() {
    }

    /**
     * The user who signs in at the authorization endpoint (the stand-in asks for no password).
     */
    public static void signInAs(String email, String enterpriseId) {
        userEmail = email;
        userEnterpriseId = enterpriseId;
    }

    /**
     * How long the access tokens issued from now on last, in seconds (an hour unless set).
     */
    public static void accessTokenLifetime(int seconds) {
        accessTokenLifetime = seconds;
    }

    /**
     * Makes every access token issued so far unusable, as their expiry would.
     */
    public static void expireAccessTokens() {
        accessTokens.clear();
    }

    /**
     * The subject of an "Authorization: SAML access_token=..." header, or null.
     */
    public static Subject subject(String authorization) {
        if (authorization == null || !authorization.startsWith("SAML access_token=")) {
            return null;
        }
        try {
            String assertion = new String(Base64.getDecoder().decode(authorization.substring(18).trim()), StandardCharsets.UTF_8);
            Matcher id = ASSERTION_ID.matcher(assertion);
            return id.find() ? assertions.get(id.group(1)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void install(StandinServer server) {
        for (String host : STS_HOSTS) {
            String issuer = "https://" + host + BASE;
            server.route(host, BASE + "/.well-known/openid-configuration", (exchange, body) -> discovery(exchange, issuer));
            server.route(host, BASE + "/authorize", (exchange, body) -> authorize(exchange, issuer));
            server.route(host, BASE + "/token", (exchange, body) -> token(exchange, body, issuer));
            server.route(host, BASE + "/token/issue/jwt/convert", SignInService::convert);
        }
        server.onReset(() -> {
            userEmail = null;
            userEnterpriseId = null;
            accessTokenLifetime = 3600;
            codes.clear();
            refreshTokens.clear();
            accessTokens.clear();
            assertions.clear();
        });
    }

    private static void discovery(HttpExchange exchange, String issuer) throws IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        document.put("authorization_endpoint", issuer + "/authorize");
        document.put("token_endpoint", issuer + "/token");
        // No route here answers this address, so fetching the key set gets the server's 404,
        // whereas an OpenID Connect provider serves its keys at its jwks_uri.
        document.put("jwks_uri", issuer + "/keys");
        document.put("response_types_supported", new String[]{"code"});
        document.put("subject_types_supported", new String[]{"public"});
        document.put("id_token_signing_alg_values_supported", new String[]{"HS256"});
        document.put("code_challenge_methods_supported", new String[]{"S256"});
        StandinServer.json(exchange, 200, document);
    }

    private static void authorize(HttpExchange exchange, String issuer) throws IOException {
        Map<String, String> request = StandinServer.query(exchange);
        String redirect = request.get("redirect_uri");
        if (redirect == null || !"code".equals(request.get("response_type")) || request.get("client_id") == null
                || !"S256".equals(request.get("code_challenge_method"))) {
            StandinServer.respond(exchange, 400, "text/plain", "invalid authorization request");
            return;
        }
        String location;
        if (userEmail == null) {
            location = redirect + "?error=access_denied";
        } else {
            String code = token();
            codes.put(code, new Grant(issuer, request, userEmail, userEnterpriseId));
            location = redirect + "?code=" + code;
        }
        if (request.get("state") != null) {
            location += "&state=" + request.get("state");
        }
        exchange.getResponseHeaders().set("Location", location);
        StandinServer.respond(exchange, 302, null, null);
    }

    private static void token(HttpExchange exchange, String body, String issuer) throws IOException {
        Map<String, String> form = StandinServer.params(body);
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant.issuer.equals(issuer) || !grant.clientId.equals(form.get("client_id"))
                    || !grant.redirectUri.equals(form.get("redirect_uri"))
                    || !grant.codeChallenge.equals(s256(String.valueOf(form.get("code_verifier"))))) {
                grant = null;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        } else {
            StandinServer.json(exchange, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        if (grant == null) {
            StandinServer.json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        long now = Instant.now().getEpochSecond();
        Map<String, Object> access = new LinkedHashMap<>();
        access.put("iss", issuer);
        access.put("sub", grant.email);
        access.put("aud", grant.clientId);
        access.put("iat", now);
        access.put("exp", now + accessTokenLifetime);
        access.put("enterpriseid", grant.enterpriseId);
        access.put("jti", token());
        String accessToken = jwt(access);
        // Here the token stays good past its exp claim: convert only looks it up in this map, so
        // only expireAccessTokens or a reset ends it, where a real access token would lapse at
        // exp.
        accessTokens.put(accessToken, grant);
        String refreshToken = token();
        refreshTokens.put(refreshToken, grant);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", accessToken);
        response.put("token_type", "Bearer");
        response.put("expires_in", accessTokenLifetime);
        response.put("refresh_token", refreshToken);
        Map<String, Object> id = new LinkedHashMap<>();
        id.put("iss", issuer);
        id.put("sub", grant.email);
        id.put("aud", grant.clientId);
        id.put("iat", now);
        id.put("exp", now + 3600);
        id.put("email", grant.email);
        if (grant.nonce != null) {
            id.put("nonce", grant.nonce);
        }
        response.put("id_token", jwt(id));
        StandinServer.json(exchange, 200, response);
    }

    /**
     * JWT to SAML: the tenant asked for must be one of the enterprise's active tenants; the
     * placeholder asks for its preferred one.
     */
    private static void convert(HttpExchange exchange, String body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (grant == null) {
            StandinServer.respond(exchange, 401, "text/plain", null);
            return;
        }
        String tenant = TenantService.resolve(grant.enterpriseId, StandinServer.query(exchange).get("requestedtenant"));
        if (tenant == null) {
            StandinServer.respond(exchange, 403, "text/plain", null);
            return;
        }
        String id = "_" + UUID.randomUUID();
        assertions.put(id, new Subject(grant.email, grant.enterpriseId, tenant));
        String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\">\n"
                + "  <saml:Issuer>" + grant.issuer + "</saml:Issuer>\n"
                + "  <saml:Subject><saml:NameID>" + grant.email + "</saml:NameID></saml:Subject>\n"
                + "  <saml:AttributeStatement>\n"
                + "    <saml:Attribute Name=\"enterpriseid\"><saml:AttributeValue>" + grant.enterpriseId + "</saml:AttributeValue></saml:Attribute>\n"
                + "    <saml:Attribute Name=\"tenant\"><saml:AttributeValue>" + tenant + "</saml:AttributeValue></saml:Attribute>\n"
                + "  </saml:AttributeStatement>\n"
                + "</saml:Assertion>\n";
        StandinServer.respond(exchange, 200, "application/samlassertion+xml", assertion);
    }

    private static String token() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(new com.google.gson.Gson().toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is random bytes made when the class loads, not the client's secret that
            // OpenID Connect uses for HS256, so a client cannot check these signatures.
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return content + "." + encoder.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
