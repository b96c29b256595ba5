// The stand-in services the server (StandinServer) runs; each registers its hosts and paths.
package com.talmezo.cdiengage.standin;

final class Services {
    private Services() {
    }

    static void install(StandinServer server) {
        SignInService.install(server);
        TenantService.install(server);
        RegistryService.install(server);
        ClientConfigurationService.install(server);
        AqmQueryService.install(server);
        JiraService.install(server);
        SsoAssistantService.install(server);
        WsTrustService.install(server);
        UaaService.install(server);
        CollaborateQueryService.install(server);
        DeviceRegistrationService.install(server);
    }
}
