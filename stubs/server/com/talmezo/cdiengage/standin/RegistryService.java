// Stand-in for the service registry of each AQM environment (GET
// .../ServiceRegistry/ServiceRegistry/RegistryItem/<item>): answers the endpoint address that the
// run or test published for an item, and whether it is enabled; an item published without an
// address is answered with 204 and no body.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegistryService {

    static final String[] REGISTRY_HOSTS = {"registry-dev.service.example", "registry-qa.service.example",
            "registry-di.service.example", "cloud-test.service.example", "cloud.service.example"};
    private static final String PATH = "/ServiceRegistry/ServiceRegistry/RegistryItem/";
    private static final Map<String, Map<String, Object>> items = new ConcurrentHashMap<>();

    private RegistryService() {
    }

    public static void publish(String registryHost, String item, String endpointAddress, boolean enabled) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("Name", item);
        entry.put("EndpointAddress", endpointAddress);
        entry.put("IsEnabled", enabled);
        items.put(registryHost + PATH + item, entry);
    }

    static void install(StandinServer server) {
        for (String host : REGISTRY_HOSTS) {
            server.route(host, PATH, (exchange, body) -> item(exchange, host));
        }
        server.onReset(items::clear);
    }

    private static void item(HttpExchange exchange, String host) throws IOException {
        if (SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            StandinServer.respond(exchange, 401, "text/plain", "not signed in");
            return;
        }
        Map<String, Object> entry = items.get(host + exchange.getRequestURI().getPath());
        if (entry == null) {
            StandinServer.respond(exchange, 404, "text/plain", "no such registry item");
        } else if (entry.get("EndpointAddress") == null) {
            StandinServer.respond(exchange, 204, null, null);
        } else {
            StandinServer.json(exchange, 200, entry);
        }
    }
}
