// Stand-in for the AQM query service of a tenant (its AQM service endpoint,
// https://<aqm host>/aqm/api/): GET provider/queries lists the caller's tenant's open queries as a
// FHIR searchset bundle, PUT provider/response records the answer (a searchset bundle holding the
// answered query with its UserResponse) and closes that query, and
// GET provider/query/evidencesheet/{patient}/{organizer}/{message} gives the evidence sheet stored
// for it. The caller is known by its SAML assertion, and sees its tenant's data only.
package com.talmezo.cdiengage.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AqmQueryService {

    private static final String BASE = "/aqm/api/provider/";
    private static final String EVIDENCE = "query/evidencesheet/";

    /**
     * One answer the service received: the tenant, the query it closed and the request body.
     */
    public static final class Answer {
        public final String tenant;
        public final String queryId;
        public final String body;

        Answer(String tenant, String queryId, String body) {
            this.tenant = tenant;
            this.queryId = queryId;
            this.body = body;
        }
    }

    /**
     * Per tenant (lower case), its open queries (bundle entries) by query id, in load order.
     */
    private static final Map<String, Map<String, JsonObject>> open = new ConcurrentHashMap<>();
    private static final Map<String, String> sheets = new ConcurrentHashMap<>();
    private static final List<Answer> answers = new CopyOnWriteArrayList<>();

    private AqmQueryService() {
    }

    /**
     * Gives a tenant queries: each a bundle entry ({"resource": {"resourceType": "Task", "id": ...}}),
     * kept open until answered.
     */
    public static void load(String tenant, String... entryJson) {
        Map<String, JsonObject> queries = openQueries(tenant);
        synchronized (queries) {
            for (String json : entryJson) {
                JsonObject entry = JsonParser.parseString(json).getAsJsonObject();
                queries.put(entry.getAsJsonObject("resource").get("id").getAsString(), entry);
            }
        }
    }

    /**
     * The open queries of a tenant, or of another owner such as a Collaborate physician (the
     * store both query services share), by query id; synchronize on it to use it.
     */
    static Map<String, JsonObject> openQueries(String owner) {
        return open.computeIfAbsent(owner.toLowerCase(), t -> new LinkedHashMap<>());
    }

    /**
     * Stores a tenant's evidence sheet (a JSON object) under the three keys of its address.
     */
    public static void evidence(String tenant, String patient, String organizer, String message, String sheetJson) {
        JsonParser.parseString(sheetJson).getAsJsonObject();
        sheets.put(tenant.toLowerCase() + "/" + patient + "/" + organizer + "/" + message, sheetJson);
    }

    /**
     * The answers received so far, oldest first.
     */
    public static List<Answer> answers() {
        return new ArrayList<>(answers);
    }

    static void install(StandinServer server) {
        for (String host : TenantService.AQM_HOSTS) {
            server.route(host, BASE + "queries", AqmQueryService::queries);
            server.route(host, BASE + "response", AqmQueryService::response);
            server.route(host, BASE + EVIDENCE, AqmQueryService::evidenceSheet);
        }
        server.onReset(() -> {
            open.clear();
            sheets.clear();
            answers.clear();
        });
    }

    /**
     * The caller's tenant's open queries, or null after answering 401 (not signed in) or 405.
     */
    private static Map<String, JsonObject> tenantQueries(HttpExchange exchange, String method) throws IOException {
        SignInService.Subject subject = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization"));
        if (subject == null) {
            StandinServer.respond(exchange, 401, "text/plain", "not signed in");
            return null;
        }
        Map<String, JsonObject> queries = openQueries(subject.tenant);
        if (!method.equals(exchange.getRequestMethod())) {
            StandinServer.respond(exchange, 405, "text/plain", null);
            return null;
        }
        return queries;
    }

    private static void queries(HttpExchange exchange, String body) throws IOException {
        Map<String, JsonObject> queries = tenantQueries(exchange, "GET");
        if (queries == null) {
            return;
        }
        StandinServer.respond(exchange, 200, "application/json", searchset(queries));
    }

    /**
     * The open queries as a FHIR searchset bundle.
     */
    static String searchset(Map<String, JsonObject> queries) {
        JsonArray entries = new JsonArray();
        synchronized (queries) {
            for (JsonObject entry : queries.values()) {
                entries.add(entry.deepCopy());
            }
        }
        JsonObject bundle = new JsonObject();
        bundle.addProperty("resourceType", "Bundle");
        bundle.addProperty("type", "searchset");
        bundle.addProperty("total", entries.size());
        bundle.add("entry", entries);
        return bundle.toString();
    }

    /**
     * Takes a searchset bundle of one entry, the answered query, whose last extension is a
     * UserResponse marked Final; closes that query and answers 204.
     */
    private static void response(HttpExchange exchange, String body) throws IOException {
        Map<String, JsonObject> queries = tenantQueries(exchange, "PUT");
        if (queries == null) {
            return;
        }
        String queryId;
        try {
            JsonObject bundle = JsonParser.parseString(body).getAsJsonObject();
            JsonArray entries = bundle.getAsJsonArray("entry");
            if (!"Bundle".equals(bundle.get("resourceType").getAsString()) || entries.size() != 1) {
                throw new IllegalArgumentException("not a bundle of one query");
            }
            JsonObject resource = entries.get(0).getAsJsonObject().getAsJsonObject("resource");
            queryId = resource.get("id").getAsString();
            JsonArray extensions = resource.getAsJsonArray("extension");
            JsonObject last = extensions.get(extensions.size() - 1).getAsJsonObject();
            if (!last.get("url").getAsString().endsWith("/UserResponse") || !isFinal(last.getAsJsonArray("extension"))) {
                throw new IllegalArgumentException("no final user response");
            }
        } catch (RuntimeException e) {
            StandinServer.respond(exchange, 400, "text/plain", "invalid response: " + e.getMessage());
            return;
        }
        synchronized (queries) {
            if (queries.remove(queryId) == null) {
                StandinServer.respond(exchange, 404, "text/plain", "no open query " + queryId);
                return;
            }
        }
        String tenant = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization")).tenant;
        answers.add(new Answer(tenant, queryId, body));
        StandinServer.respond(exchange, 204, null, null);
    }

    private static boolean isFinal(JsonArray userResponse) {
        for (JsonElement element : userResponse) {
            JsonObject part = element.getAsJsonObject();
            if ("Final".equals(part.get("url").getAsString()) && part.has("valueBoolean")) {
                return part.get("valueBoolean").getAsBoolean();
            }
        }
        return false;
    }

    private static void evidenceSheet(HttpExchange exchange, String body) throws IOException {
        Map<String, JsonObject> queries = tenantQueries(exchange, "GET");
        if (queries == null) {
            return;
        }
        String[] keys = exchange.getRequestURI().getRawPath().substring(BASE.length() + EVIDENCE.length()).split("/", -1);
        String sheet = null;
        if (keys.length == 3) {
            String tenant = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization")).tenant;
            StringBuilder key = new StringBuilder(tenant.toLowerCase());
            for (String part : keys) {
                key.append('/').append(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
            sheet = sheets.get(key.toString());
        }
        if (sheet == null) {
            StandinServer.respond(exchange, 404, "text/plain", "no evidence sheet here");
        } else {
            StandinServer.respond(exchange, 200, "application/json", sheet);
        }
    }
}
