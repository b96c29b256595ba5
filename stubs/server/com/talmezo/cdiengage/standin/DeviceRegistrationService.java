// Stand-in for the AQM query service's device registration (POST <AQM service endpoint>
// provider/registerdevice): takes the push token of a signed-in user's device for the caller's
// tenant, with the old token it replaces, and keeps each registration it accepts. It refuses
// callers without a session, malformed requests, and tenants whose push notifications are off.
package com.talmezo.cdiengage.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceRegistrationService {

    static final String PATH = "/aqm/api/provider/registerdevice";

    /**
     * One accepted registration: who sent it for which tenant, and what the request said.
     */
    public static final class Registration {
        public final String email;
        public final String tenant;
        public final String oldToken;
        public final String newToken;
        public final String platform;
        public final String name;
        public final String model;

        Registration(SignInService.Subject subject, String oldToken, String newToken, String platform, String name, String model) {
            this.email = subject.email;
            this.tenant = subject.tenant;
            this.oldToken = oldToken;
            this.newToken = newToken;
            this.platform = platform;
            this.name = name;
            this.model = model;
        }
    }

    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private static final Set<String> pushOff = ConcurrentHashMap.newKeySet();

    private DeviceRegistrationService() {
    }

    /**
     * The tenant has push notifications turned off: its devices can't register.
     */
    public static void turnOffPush(String tenant) {
        pushOff.add(tenant.toLowerCase());
    }

    public static List<Registration> registrations() {
        return new ArrayList<>(registrations);
    }

    static void install(StandinServer server) {
        for (String host : TenantService.AQM_HOSTS) {
            server.route(host, PATH, DeviceRegistrationService::register);
        }
        server.onReset(() -> {
            registrations.clear();
            pushOff.clear();
        });
    }

    private static void register(HttpExchange exchange, String body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            StandinServer.respond(exchange, 404, "text/plain", null);
            return;
        }
        SignInService.Subject subject = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization"));
        if (subject == null) {
            StandinServer.respond(exchange, 401, "text/plain", "not signed in");
            return;
        }
        JsonObject request;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            request = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            request = null;
        }
        String newToken = request == null ? "" : text(request, "newdevicetoken");
        String platform = request == null ? "" : text(request, "platform");
        if (newToken.isEmpty() || platform.isEmpty()) {
            StandinServer.json(exchange, 400, Map.of("message", "a device token and a platform are required"));
            return;
        }
        if (pushOff.contains(subject.tenant.toLowerCase())) {
            StandinServer.json(exchange, 403, Map.of("message", "push notifications are off for " + subject.tenant));
            return;
        }
        Registration registration = new Registration(subject, text(request, "olddevicetoken"), newToken, platform,
                text(request, "name"), text(request, "model"));
        registrations.add(registration);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("devicetoken", registration.newToken);
        answer.put("platform", registration.platform);
        StandinServer.json(exchange, 200, answer);
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
