package com.talmezo.cdiengage.MHA;

import android.text.TextUtils;

import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.common.UrlHelper;

import java.util.UUID;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Exchanges the identity provider's token at the federation provider: a WS-Trust 1.3 Issue request
 * (SOAP 1.2) that presents the IdP's token in the WS-Security header and signs the header's
 * timestamp with the IdP's proof key. The exchanged token is later given to UAA.
 */
public class ExchangeTokenService {

    private static final Logger logger = LoggerFactory.getLogger("ExchangeTokenService");
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

    /**
     * Never returns null. When the request cannot be built or sent, the response is made from no
     * reply, and its token is empty.
     */
    public ExchangeTokenResponse invokeRequest(OkHttpClient httpClient, IdpAuthenticationResponse idpAuthResponse) {
        String federationUrl = UrlHelper.getFederationProviderURL();
        String reply = null;
        try {
            String requestContent = createRequest(federationUrl, idpAuthResponse);
            logger.debug("Sending the token exchange request to " + federationUrl);
            reply = MhaWebServiceUtility.invokeSoapRequest(httpClient, federationUrl, requestContent);
        } catch (Exception e) {
            logger.error("Unable to build the token exchange request - printing stacktrace", e);
        }
        if (reply == null) {
            logger.error("No reply from the federation provider at " + federationUrl);
        }
        return new ExchangeTokenResponse(reply);
    }

    /**
     * The digest and the HMAC-SHA1 signature (keyed with the Base64-decoded binary secret) are
     * computed over the exact text of the Timestamp and SignedInfo elements as they appear in the
     * message. The token is asked for the UAA endpoint (the AppliesTo address) as a bearer token.
     */
    private String createRequest(String federationUrl, IdpAuthenticationResponse idpAuthResponse) throws Exception {
        Node timestampNode = MhaWebServiceUtility.getNode(MhaWebServiceUtility.toDom(
                "<u:Timestamp xmlns:u=\"" + WSU + "\" u:Id=\"_0\">"
                        + "<u:Created>" + MhaWebServiceUtility.getNotBeforeDateAndTime() + "</u:Created>"
                        + "<u:Expires>" + MhaWebServiceUtility.getNotOnOrAfterDateAndTime() + "</u:Expires>"
                        + "</u:Timestamp>"), "u:Timestamp");
        String timestamp = MhaWebServiceUtility.nodeToString(timestampNode);
        String digest = MhaWebServiceUtility.getSHA1Hash(timestampNode).trim();

        String signedInfo = MhaWebServiceUtility.nodeToString(MhaWebServiceUtility.getNode(MhaWebServiceUtility.toDom(
                "<SignedInfo xmlns=\"" + DSIG + "\">"
                        + "<CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"/>"
                        + "<SignatureMethod Algorithm=\"" + DSIG + "hmac-sha1\"/>"
                        + "<Reference URI=\"#_0\">"
                        + "<Transforms><Transform Algorithm=\"" + EXC_C14N + "\"/></Transforms>"
                        + "<DigestMethod Algorithm=\"" + DSIG + "sha1\"/>"
                        + "<DigestValue>" + digest + "</DigestValue>"
                        + "</Reference>"
                        + "</SignedInfo>"), "SignedInfo"));
        String signatureValue = MhaWebServiceUtility.calculateRFC2104HMAC(signedInfo.getBytes("UTF-8"),
                idpAuthResponse.getBinarySecret()).trim();

        UserLoginProfile environmentInfo = PreferenceManager.getInstance().getEnvironmentInfo();
        String appliesTo = (environmentInfo != null && environmentInfo.getUaaEndpoint() != null) ? environmentInfo.getUaaEndpoint() : "";

        StringBuilder sb = new StringBuilder();
        sb.append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"")
                .append(" xmlns:a=\"http://www.w3.org/2005/08/addressing\">")
                .append("<s:Header>")
                .append("<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>")
                .append("<a:MessageID>urn:uuid:").append(UUID.randomUUID()).append("</a:MessageID>")
                .append("<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>")
                .append("<a:To s:mustUnderstand=\"1\">").append(TextUtils.htmlEncode(federationUrl)).append("</a:To>")
                .append("<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">")
                .append(timestamp)
                .append(idpAuthResponse.getToken())
                .append("<Signature xmlns=\"").append(DSIG).append("\">")
                .append(signedInfo)
                .append("<SignatureValue>").append(signatureValue).append("</SignatureValue>")
                .append("<KeyInfo><o:SecurityTokenReference>")
                .append("<o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID\">")
                .append(TextUtils.htmlEncode(idpAuthResponse.getKeyIdentifier() == null ? "" : idpAuthResponse.getKeyIdentifier()))
                .append("</o:KeyIdentifier>")
                .append("</o:SecurityTokenReference></KeyInfo>")
                .append("</Signature>")
                .append("</o:Security>")
                .append("</s:Header>")
                .append("<s:Body>")
                .append("<trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">")
                .append("<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">")
                .append("<a:EndpointReference><a:Address>").append(TextUtils.htmlEncode(appliesTo)).append("</a:Address></a:EndpointReference>")
                .append("</wsp:AppliesTo>")
                .append("<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</trust:KeyType>")
                .append("<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>")
                .append("</trust:RequestSecurityToken>")
                .append("</s:Body>")
                .append("</s:Envelope>");
        return sb.toString();
    }
}
