// Stand-in for UAA, the OAuth server of the Collaborate platform: POST {uaa}/oauth/token with
// grant_type=password (the password being the token the federation provider issued for this UAA,
// see WsTrustService) or grant_type=refresh_token, from a registered client (HTTP Basic), with the
// fields as multipart form data. Issued access and refresh tokens are kept in memory; the query
// service (CollaborateQueryService) asks which user an access token stands for.
package com.talmezo.cdiengage.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UaaService {
    static final String HOST = "collab.service.example";
    static final String BASE = "/uaa";
    /** The registered clients and their secrets. */
    private static final Map<String, String> CLIENTS = Map.of("engage-mobile", "engage-mobile-secret");
    private static final String SAML_USER = "_saml_web_token_";

    private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();

    private UaaService() {
    }

    static void install(StandinServer server) {
        server.route(HOST, BASE + "/oauth/token", UaaService::token);
        server.onReset(() -> {
            ACCESS_TOKENS.clear();
            REFRESH_TOKENS.clear();
        });
    }

    /** Ends every access token issued so far, as their expiry would; refresh tokens stay good. */
    public static void expireAccessTokens() {
        ACCESS_TOKENS.clear();
    }

    /** The user an access token stands for, or null when it is not a live token. */
    static String userOf(String accessToken) {
        return accessToken == null ? null : ACCESS_TOKENS.get(accessToken);
    }

    private static void token(HttpExchange exchange, String body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !(BASE + "/oauth/token").equals(exchange.getRequestURI().getPath())) {
            error(exchange, 405, "invalid_request", "POST to " + BASE + "/oauth/token");
            return;
        }
        if (!knownClient(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "unauthorized", "Bad client credentials");
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String grant = query == null ? "" : query.replaceFirst("^(.*&)?grant_type=([^&]*).*$", "$2");
        Map<String, String> form = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String user;
        String refreshToken;
        if ("password".equals(grant)) {
            String password = form.get("password");
            Matcher cipher = Pattern.compile("<(\\w+:)?CipherValue>([^<]*)<").matcher(password == null ? "" : password);
            WsTrustService.Token token = SAML_USER.equals(form.get("username")) && cipher.find()
                    ? WsTrustService.redeem(cipher.group(2).trim()) : null;
            String self = "https://" + HOST + BASE;
            if (token == null || !self.equals(token.secretOrAudience)) {
                error(exchange, 401, "invalid_grant", "The token is not valid for " + self);
                return;
            }
            user = token.user;
            refreshToken = UUID.randomUUID().toString();
            REFRESH_TOKENS.put(refreshToken, user);
        } else if ("refresh_token".equals(grant)) {
            refreshToken = form.get("refresh_token");
            user = refreshToken == null ? null : REFRESH_TOKENS.get(refreshToken);
            if (user == null) {
                error(exchange, 401, "invalid_token", "Invalid refresh token");
                return;
            }
        } else {
            error(exchange, 400, "unsupported_grant_type", "Unsupported grant type: " + grant);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        ACCESS_TOKENS.put(accessToken, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("refresh_token", refreshToken);
        // This stub always sends 43199 and never lets a token lapse by time; only
        // expireAccessTokens or a reset ends it, whereas UAA ends an access token when its
        // validity runs out.
        reply.addProperty("expires_in", 43199);
        StandinServer.respond(exchange, 200, "application/json;charset=UTF-8", reply.toString());
    }

    private static boolean knownClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return idAndSecret.length == 2 && idAndSecret[1].equals(CLIENTS.get(idAndSecret[0]));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The text fields of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(String contentType, String body) {
        Map<String, String> fields = new HashMap<>();
        String type = contentType == null ? "" : contentType;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            return fields;
        }
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        StandinServer.respond(exchange, status, "application/json;charset=UTF-8", reply.toString());
    }
}
