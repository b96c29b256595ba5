package com.talmezo.cdiengage.MHA;

import android.text.TextUtils;

import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.common.UrlHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the identity provider of the current connection for a token with the user's name and
 * password: a WS-Trust 1.3 Issue request (SOAP 1.2) with the credentials in a WS-Security
 * UsernameToken. The reply carries the IdP's token and proof key, or a fault.
 */
public class IdpAuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger("IdpAuthenticationService");

    /**
     * Returns null when the identity provider could not be reached. Otherwise the parsed reply,
     * which holds either the token or the IdP's fault code and reason. A positive timeout bounds
     * the whole call, in seconds. A non-empty two-factor code is sent along in the request.
     */
    public IdpAuthenticationResponse invokeRequest(OkHttpClient httpClient, String username, String password, Long timeOutInSeconds, String twoFactorCode) {
        String idpUrl = UrlHelper.getDefaultIdentityProviderURL(PreferenceManager.getInstance().getCurrentConnectionValue());
        OkHttpClient client = httpClient;
        if (timeOutInSeconds != null && timeOutInSeconds > 0) {
            client = httpClient.newBuilder().callTimeout(timeOutInSeconds, TimeUnit.SECONDS).build();
        }
        String requestContent = createRequest(idpUrl, username, password, twoFactorCode);
        logger.debug("Sending the IdP authentication request to " + idpUrl);
        String reply = MhaWebServiceUtility.invokeSoapRequest(client, idpUrl, requestContent);
        if (reply == null) {
            logger.error("No reply from the identity provider at " + idpUrl);
            return null;
        }
        return new IdpAuthenticationResponse(reply);
    }

    /**
     * The token is asked for the connection's identity provider key (the AppliesTo address), with
     * a symmetric proof key.
     */
    private String createRequest(String idpUrl, String username, String password, String twoFactorCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"")
                .append(" xmlns:a=\"http://www.w3.org/2005/08/addressing\"")
                .append(" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">")
                .append("<s:Header>")
                .append("<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>")
                .append("<a:MessageID>urn:uuid:").append(UUID.randomUUID()).append("</a:MessageID>")
                .append("<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>")
                .append("<a:To s:mustUnderstand=\"1\">").append(xmlText(idpUrl)).append("</a:To>")
                .append("<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">")
                .append("<u:Timestamp u:Id=\"_0\">")
                .append("<u:Created>").append(MhaWebServiceUtility.getNotBeforeDateAndTime()).append("</u:Created>")
                .append("<u:Expires>").append(MhaWebServiceUtility.getNotOnOrAfterDateAndTime()).append("</u:Expires>")
                .append("</u:Timestamp>")
                .append("<o:UsernameToken u:Id=\"uuid-").append(UUID.randomUUID()).append("\">")
                .append("<o:Username>").append(xmlText(username)).append("</o:Username>")
                .append("<o:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">")
                .append(xmlText(password)).append("</o:Password>")
                .append("</o:UsernameToken>")
                .append("</o:Security>")
                .append("</s:Header>")
                .append("<s:Body>")
                .append("<trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">")
                .append("<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">")
                .append("<a:EndpointReference><a:Address>").append(xmlText(UrlHelper.getDefaultIdentityProviderURLKey())).append("</a:Address></a:EndpointReference>")
                .append("</wsp:AppliesTo>")
                .append("<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/SymmetricKey</trust:KeyType>")
                .append("<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>");
        if (!TextUtils.isEmpty(twoFactorCode)) {
            sb.append("<auth:AdditionalContext xmlns:auth=\"http://docs.oasis-open.org/wsfed/authorization/200706\">")
                    .append("<auth:ContextItem Name=\"TwoFactorCode\"><auth:Value>").append(xmlText(twoFactorCode)).append("</auth:Value></auth:ContextItem>")
                    .append("</auth:AdditionalContext>");
        }
        sb.append("</trust:RequestSecurityToken>")
                .append("</s:Body>")
                .append("</s:Envelope>");
        return sb.toString();
    }

    private static String xmlText(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }
}
