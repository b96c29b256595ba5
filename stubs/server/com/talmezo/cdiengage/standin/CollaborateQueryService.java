// Stand-in for the Collaborate query service, which the app calls with a UAA access token (see
// UaaService): GET {endpoint}/rest/physician/{oid}/{id}/queries lists the physician's open queries
// as a FHIR searchset Bundle, and POST {endpoint}/rest/physician/{oid}/{id}/query/ takes the
// physician's answer to one of them (the query sent back in a Bundle under "physician_query", its
// resource carrying the answer as an extension of Final, Status, Id, ResponseText...), records it
// and closes the query. The open queries are kept in the AQM query service's store, by physician.
package com.talmezo.cdiengage.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CollaborateQueryService {
    static final String HOST = "collab.service.example";
    static final String PATH = "/collaborate/services/collaborate/rest/physician/";

    /** An answer the service recorded. */
    public static final class Answer {
        public final String queryId;
        public final Integer status;
        public final Integer responseId;
        public final String responseText;

        Answer(String queryId, Integer status, Integer responseId, String responseText) {
            this.queryId = queryId;
            this.status = status;
            this.responseId = responseId;
            this.responseText = responseText;
        }
    }

    private static final List<Answer> ANSWERS = new CopyOnWriteArrayList<>();

    private CollaborateQueryService() {
    }

    static void install(StandinServer server) {
        server.route(HOST, PATH, CollaborateQueryService::handle);
        server.onReset(ANSWERS::clear);
    }

    /**
     * Addresses a query to a physician: entryJson is one Bundle entry, {"resource": {Task}}.
     */
    public static void addQuery(String providerOid, String providerId, String entryJson) {
        AqmQueryService.load(physician(providerOid, providerId), entryJson);
    }

    public static List<Answer> answers() {
        return new ArrayList<>(ANSWERS);
    }

    private static void handle(HttpExchange exchange, String body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || UaaService.userOf(authorization.substring(7).trim()) == null) {
            json(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        if (path.length != 3) {
            json(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        Map<String, JsonObject> queries = AqmQueryService.openQueries(physician(path[0], path[1]));
        if ("GET".equals(exchange.getRequestMethod()) && "queries".equals(path[2])) {
            json(exchange, 200, AqmQueryService.searchset(queries));
        } else if ("POST".equals(exchange.getRequestMethod()) && "query".equals(path[2])) {
            answer(exchange, body, queries);
        } else {
            json(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static String physician(String providerOid, String providerId) {
        return "physician " + providerOid + "/" + providerId;
    }

    private static void answer(HttpExchange exchange, String body, Map<String, JsonObject> queries) throws IOException {
        JsonObject resource;
        try {
            JsonObject bundle = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("physician_query");
            resource = bundle.getAsJsonArray("entry").get(0).getAsJsonObject().getAsJsonObject("resource");
        } catch (RuntimeException e) {
            json(exchange, 400, "{\"Success\":false}");
            return;
        }
        String queryId = resource.get("id").getAsString();
        JsonObject response = response(resource);
        synchronized (queries) {
            if (!queries.containsKey(queryId) || response == null) {
                json(exchange, queries.containsKey(queryId) ? 400 : 404, "{\"Success\":false}");
                return;
            }
            queries.remove(queryId);
        }
        ANSWERS.add(new Answer(queryId, integer(response, "Status"), integer(response, "Id"),
                response.has("ResponseText") ? response.get("ResponseText").getAsString() : null));
        json(exchange, 200, "{\"Success\":true}");
    }

    /** The last extension holding a Final item, as its items' values by url; null if none is final. */
    private static JsonObject response(JsonObject resource) {
        JsonObject answer = null;
        JsonArray extensions = resource.has("extension") ? resource.getAsJsonArray("extension") : new JsonArray();
        for (JsonElement extension : extensions) {
            JsonObject items = new JsonObject();
            JsonArray inner = extension.getAsJsonObject().getAsJsonArray("extension");
            for (JsonElement item : inner == null ? new JsonArray() : inner) {
                for (Map.Entry<String, JsonElement> field : item.getAsJsonObject().entrySet()) {
                    if (field.getKey().startsWith("value")) {
                        items.add(item.getAsJsonObject().get("url").getAsString(), field.getValue());
                    }
                }
            }
            if (items.has("Final") && items.get("Final").getAsBoolean()) {
                answer = items;
            }
        }
        return answer;
    }

    private static Integer integer(JsonObject items, String url) {
        return items.has(url) ? items.get(url).getAsInt() : null;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        StandinServer.respond(exchange, status, "application/json", body);
    }
}
