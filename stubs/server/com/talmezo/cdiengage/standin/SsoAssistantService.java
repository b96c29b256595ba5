// Stand-in for the SSO assistant, the SOAP 1.1 service that lists the hospitals (identity
// providers) users can sign in with and gives each hospital's icon: GetIdentityProviderList and
// GetIdentityProviderIcon. Hospitals are kept in memory; an icon asked for a hospital it does not
// know is a SOAP fault.
package com.talmezo.cdiengage.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SsoAssistantService {
    static final String HOST = "configurator-us.example";
    static final String PATH = "/SsoAssistant/Service.svc";
    private static final String NS = "http://talmezo.com/security/sso-assistant-services/2014/06/";
    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private static final class Provider {
        final String displayName;
        final String idpUri;
        final String providerType;
        final String usernameEndpoint;
        final String iconPngBase64;

        Provider(String displayName, String idpUri, String providerType, String usernameEndpoint, String iconPngBase64) {
            this.displayName = displayName;
            this.idpUri = idpUri;
            this.providerType = providerType;
            this.usernameEndpoint = usernameEndpoint;
            this.iconPngBase64 = iconPngBase64;
        }
    }

    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private SsoAssistantService() {
    }

    static void install(StandinServer server) {
        server.route(HOST, PATH, SsoAssistantService::handle);
        server.onReset(PROVIDERS::clear);
    }

    /**
     * Lists a hospital. usernameEndpoint and iconPngBase64 may be null (none).
     */
    public static void addProvider(String displayName, String idpUri, String providerType, String usernameEndpoint, String iconPngBase64) {
        PROVIDERS.add(new Provider(displayName, idpUri, providerType, usernameEndpoint, iconPngBase64));
    }

    private static void handle(HttpExchange exchange, String body) throws IOException {
        Document request = Xml.parse(body);
        Element operation = request == null ? null : Xml.first(request, "Body");
        operation = operation == null ? null : firstChildElement(operation);
        if (!"POST".equals(exchange.getRequestMethod()) || operation == null
                || !SOAP11.equals(request.getDocumentElement().getNamespaceURI()) || !NS.equals(operation.getNamespaceURI())) {
            fault(exchange, "s:Client", "The request is not a SOAP 1.1 request to this service.", "BadRequest");
            return;
        }
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String name = operation.getLocalName();
        if (!(NS + "ISsoAssistantService/" + name).equals(action == null ? "" : action.replace("\"", ""))) {
            fault(exchange, "s:Client", "The SOAPAction does not match the operation.", "ActionNotSupported");
        } else if ("GetIdentityProviderList".equals(name)) {
            StringBuilder result = new StringBuilder();
            for (Provider p : PROVIDERS) {
                result.append("<IdentityProviderInfo>")
                        .append("<DisplayName>").append(Xml.escape(p.displayName)).append("</DisplayName>")
                        .append("<IdpUri>").append(Xml.escape(p.idpUri)).append("</IdpUri>")
                        .append("<ProviderType>").append(Xml.escape(p.providerType)).append("</ProviderType>")
                        .append(p.usernameEndpoint == null ? "<UsernameEndpoint i:nil=\"true\"/>"
                                : "<UsernameEndpoint>" + Xml.escape(p.usernameEndpoint) + "</UsernameEndpoint>")
                        .append("</IdentityProviderInfo>");
            }
            reply(exchange, name, result.toString());
        } else if ("GetIdentityProviderIcon".equals(name)) {
            String wanted = Xml.text(operation, "providerNameorURI");
            for (Provider p : PROVIDERS) {
                if (p.displayName.equals(wanted) || p.idpUri.equalsIgnoreCase(String.valueOf(wanted))) {
                    reply(exchange, name, p.iconPngBase64 == null ? "" : "data:image/png;base64," + p.iconPngBase64);
                    return;
                }
            }
            fault(exchange, "s:Client", "No identity provider is named " + wanted + ".", "ProviderNotFound");
        } else {
            fault(exchange, "s:Client", "The operation " + name + " is not supported.", "ActionNotSupported");
        }
    }

    private static Element firstChildElement(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String operation, String resultXml) throws IOException {
        StandinServer.respond(exchange, 200, "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"" + SOAP11 + "\"><s:Body><" + operation + "Response xmlns=\"" + NS + "\" xmlns:i=\"" + XSI + "\">"
                        + "<" + operation + "Result>" + resultXml + "</" + operation + "Result>"
                        + "</" + operation + "Response></s:Body></s:Envelope>");
    }

    /** A SOAP 1.1 fault whose detail names the error as an element: detail/SsoAssistantFault/{error}. */
    private static void fault(HttpExchange exchange, String code, String reason, String error) throws IOException {
        StandinServer.respond(exchange, 500, "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"" + SOAP11 + "\"><s:Body><s:Fault>"
                        + "<faultcode>" + code + "</faultcode><faultstring xml:lang=\"en-US\">" + Xml.escape(reason) + "</faultstring>"
                        + "<detail><SsoAssistantFault xmlns=\"" + NS + "\"><" + error + "/></SsoAssistantFault></detail>"
                        + "</s:Fault></s:Body></s:Envelope>");
    }
}
