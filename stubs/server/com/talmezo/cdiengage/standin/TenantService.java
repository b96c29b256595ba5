// Stand-in for the AQM tenant service (GET <TenantEndpoint>/<enterprise id>): lists the tenants
// (branches) of the caller's enterprise from the data the run or test gives it.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TenantService {

    /**
     * The hosts of the AQM environments' services (tenants, client configuration, queries).
     */
    public static final String[] AQM_HOSTS = {"aqm-rd.service.example", "aqm-di.service.example", "aqm-ct.service.example",
            "aqm-qa.service.example", "aqm.service.example"};

    private static final List<Map<String, Object>> tenants = new CopyOnWriteArrayList<>();

    private TenantService() {
    }

    /**
     * Adds a branch to an enterprise. Branch type 4 is a tenant the app can use.
     */
    public static void add(String enterpriseId, String name, boolean preferred, boolean active, int branchType) {
        Map<String, Object> tenant = new LinkedHashMap<>();
        tenant.put("BranchID", String.valueOf(tenants.size() + 1));
        tenant.put("EnterpriseID", enterpriseId);
        tenant.put("BranchName", name);
        tenant.put("BranchDescription", name);
        tenant.put("IsPreferredTenant", preferred);
        tenant.put("IsActive", active);
        tenant.put("BranchTypeID", String.valueOf(branchType));
        tenants.add(tenant);
    }

    /**
     * The active tenant of the enterprise that a request names: the tenant of that name, or for
     * the placeholder "__preferredtenant__" the preferred one (else the first); null if none.
     */
    static String resolve(String enterpriseId, String requested) {
        String first = null;
        for (Map<String, Object> tenant : tenants) {
            if (!tenant.get("EnterpriseID").equals(enterpriseId) || !(Boolean) tenant.get("IsActive")) {
                continue;
            }
            String name = (String) tenant.get("BranchName");
            if ("__preferredtenant__".equals(requested)) {
                if ((Boolean) tenant.get("IsPreferredTenant")) {
                    return name;
                }
                first = first == null ? name : first;
            } else if (name.equalsIgnoreCase(requested)) {
                return name;
            }
        }
        return first;
    }

    static void install(StandinServer server) {
        for (String host : AQM_HOSTS) {
            server.route(host, "/aqm/tenants/", TenantService::list);
        }
        server.onReset(tenants::clear);
    }

    private static void list(HttpExchange exchange, String body) throws IOException {
        SignInService.Subject subject = SignInService.subject(exchange.getRequestHeaders().getFirst("Authorization"));
        String enterpriseId = exchange.getRequestURI().getPath().substring("/aqm/tenants/".length());
        if (subject == null || !subject.enterpriseId.equals(enterpriseId)) {
            StandinServer.respond(exchange, 401, "text/plain", "not signed in to this enterprise");
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> tenant : tenants) {
            if (tenant.get("EnterpriseID").equals(enterpriseId)) {
                list.add(tenant);
            }
        }
        StandinServer.json(exchange, 200, list);
    }
}
