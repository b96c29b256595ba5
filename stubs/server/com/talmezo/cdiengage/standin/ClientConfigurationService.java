// Stand-in for the AQM client configuration service (GET <registry endpoint>client/configuration):
// answers the caller's tenant's AQM service endpoint, or the validation message that the run or
// test set for that tenant.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientConfigurationService {

    /**
     * Where the registry points the AQM environments: this service lives under it.
     */
    public static final String DISCOVERY_PATH = "/aqm/discovery/";
    private static final Map<String, String[]> configurations = new ConcurrentHashMap<>();

    private ClientConfigurationService() {
    }

    /**
     * A tenant's configuration: its AQM service endpoint, or, when validationMessage is not null,
     * the reason the tenant cannot use the app. With neither, the service answers 204 and no body.
     */
    public static void configure(String tenant, String aqmServiceEndpoint, String validationMessage) {
        configurations.put(tenant.toLowerCase(), new String[]{aqmServiceEndpoint, validationMessage});
    }

    static void install(StandinServer server) {
        for (String host : TenantService.AQM_HOSTS) {
            server.route(host, DISCOVERY_PATH + "client/configuration", ClientConfigurationService::configuration);
        }
        server.onReset(configurations::clear);
    }

    private static void configuration(HttpExchange exchange, String body) throws IOException {
        SignInService.Subject subject = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization"));
        if (subject == null) {
            StandinServer.respond(exchange, 401, "text/plain", "not signed in");
            return;
        }
        String[] configuration = configurations.get(subject.tenant.toLowerCase());
        if (configuration != null && configuration[0] == null && configuration[1] == null) {
            StandinServer.respond(exchange, 204, null, null);
            return;
        }
        Map<String, Object> tenantConfiguration = new HashMap<>();
        tenantConfiguration.put("aqmServiceEndpoint", configuration == null ? "" : configuration[0]);
        tenantConfiguration.put("validationMessage", configuration == null
                ? "Tenant " + subject.tenant + " is not set up for queries" : configuration[1]);
        StandinServer.json(exchange, 200, Map.of("tenantConfiguration", tenantConfiguration));
    }
}
