// The stand-in services the server (StandinServer) runs; each registers its hosts and paths.
package com.talmezo.cdiengage.standin;

final class Services {
    private Services() {
    }

    static void install(StandinServer server) {
        SsoAssistantService.install(server);
        WsTrustService.install(server);
        UaaService.install(server);
        CollaborateQueryService.install(server);
    }
}
