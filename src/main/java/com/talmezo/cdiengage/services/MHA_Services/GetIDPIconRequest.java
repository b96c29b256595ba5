/*
 * Fetches an identity provider's icon over SOAP. GetIdpIcon builds a request element with one
 * child, turns it into an envelope with SoapMessageCreator, and sends it through the overridden
 * makeWebServiceCall. That override adds the SOAPAction header and targets the SSO assistant URL
 * through the inherited three-argument call. The result property is returned as text with the PNG
 * data URL prefix removed. A missing result or any WebServiceException gives null.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import com.talmezo.cdiengage.common.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetIDPIconRequest extends WebServiceRequestImpl
{
    private static final Logger logger = LoggerFactory.getLogger(GetIDPIconRequest.class);

    /**
     * Method call to create and setup the soap request and make the web service call
     *
     * @param idpUriOrName identity provider name or URI
     * @return the base64 icon data without the data URL prefix, or null
     */
    public String GetIdpIcon(String idpUriOrName){

        // Stays null when the result property is missing or null.
        String idpIcon= null;

        // Created with hasChildren true, because SoapMessageCreator would drop the child added
        // below without it.
        SoapMessageElement getIDPIconRequest = new SoapMessageElement(true, "GetIdentityProviderIcon", "http://talmezo.com/security/sso-assistant-services/2014/06/");
        // The name, prefix included, becomes the SOAP property name exactly as written.
        SoapMessageElement providerNameorURI = new SoapMessageElement("n0:providerNameorURI", idpUriOrName);

        getIDPIconRequest.addChildElement(providerNameorURI);

        try {
            SoapSerializationEnvelope soapEnvelope = SoapMessageCreator.createSoapMessage(getIDPIconRequest);
            // Registers xsd:dateTime handling with java.util.Date on the envelope before it is
            // sent.
            new MarshalDate().register(soapEnvelope);
            // Dispatches to this class's override below, not to the base version that uses the FFT
            // URL.
            SoapObject soapResponse = makeWebServiceCall(new WebServiceCommand(this.getClass(), soapEnvelope));
            logger.info(soapResponse.toString());

            logger.debug("soap response:"+ soapResponse.getProperty("GetIdentityProviderIconResult"));
            if (soapResponse.hasProperty("GetIdentityProviderIconResult") && soapResponse.getProperty("GetIdentityProviderIconResult") != null)
            {
                idpIcon= soapResponse.getProperty("GetIdentityProviderIconResult").toString();
                // replaceAll takes a regex, but this pattern has no special characters, so each
                // literal occurrence is removed: "data:image/png;base64,AAAA" becomes "AAAA".
                // Other image types keep their prefix.
                idpIcon= idpIcon.replaceAll("data:image/png;base64,", "");
            }

            return idpIcon;
        }
        catch (WebServiceException e) {
            logger.error("IDP icon getting error",e);
            if (e.isSoapFault()) {
                // WebServiceRequestImpl raises a fault-flagged exception with the SoapFault as its
                // cause, and this cast relies on that.
                SoapFault soapFault = (SoapFault) e.getCause();
                Node errorDetailNode = soapFault.detail;
                // Walks from detail to its first element, then to that element's first element,
                // and logs only the innermost name. The fault does not change the null return.
                if (errorDetailNode != null && errorDetailNode.getChildCount() > 0
                        && errorDetailNode.getType(0) == Element.ELEMENT) {
                    Element errorDetailElement = errorDetailNode.getElement(0);
                    if (errorDetailElement.getChildCount() > 0
                            && errorDetailElement.getType(0) == Element.ELEMENT) {
                        String errorNodeName = errorDetailElement.getElement(0).getName();
                        logger.info("Error:" + errorNodeName);

                    }
                }

            }
            //TODO:  Need to return what's needed indicating an error
            return null;
        }
    }

    @Override
    public SoapObject makeWebServiceCall(WebServiceCommand command) throws WebServiceException {
        String action = "http://talmezo.com/security/sso-assistant-services/2014/06/ISsoAssistantService/GetIdentityProviderIcon";
        String identityProviderSSOAssistantURL = UrlHelper.getIdentityProviderSSOAssistantURL();
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("SOAPAction",action));
        return makeWebServiceCall(command, headerList, identityProviderSSOAssistantURL);
    }
}
