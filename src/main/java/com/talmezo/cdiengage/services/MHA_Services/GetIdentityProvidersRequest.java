/*
 * Fetches the list of identity providers over SOAP and turns it into IdentityProvider beans.
 * GetIdpProviderList sends a childless request element, built by SoapMessageCreator, through the
 * overridden makeWebServiceCall. That override adds the list operation's SOAPAction header and
 * uses the SSO assistant URL. The response is read as a two-level tree of groups, then providers
 * within each group. A WebServiceException returns null, while a reply with no groups returns an
 * empty list.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import com.talmezo.cdiengage.beans.IdentityProvider;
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

public class GetIdentityProvidersRequest extends WebServiceRequestImpl
{
    private static final Logger logger = LoggerFactory.getLogger(GetIdentityProvidersRequest.class);

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void printLongDebugString(String str) {
    }

    /**
     * Method call to create and setup the soap request and make the web service call
     *
     * Call to retrive IDP list: display names, IdpURIs, providerTypes and usernameEndpoints.
     */

    public List<IdentityProvider> GetIdpProviderList(){

        // hasChildren is true but no child is added, so getChildren stays null and
        // SoapMessageCreator skips addChildren.
        SoapMessageElement getIdentityProviderListRequest = new SoapMessageElement(true, "GetIdentityProviderList", "http://talmezo.com/security/sso-assistant-services/2014/06/");

        try {
            SoapSerializationEnvelope soapEnvelope = SoapMessageCreator.createSoapMessage(getIdentityProviderListRequest);
            new MarshalDate().register(soapEnvelope);
            SoapObject soapResponse = makeWebServiceCall(new WebServiceCommand(this.getClass(), soapEnvelope));
            logger.info(soapResponse.toString());

            List<IdentityProvider> identityProviders = new ArrayList<IdentityProvider>();
            SoapObject subGroup = null;
            // Each top-level property must be a SoapObject holding provider SoapObjects. Any other
            // type fails the casts with ClassCastException, which the WebServiceException catch
            // does not take.
            for (int i=0; i < soapResponse.getPropertyCount(); i++){
                subGroup = (SoapObject) soapResponse.getProperty(i);
                logger.info("each item:"+subGroup.toString());
                for (int j = 0; j < subGroup.getPropertyCount(); j++){
                    SoapObject idp = (SoapObject) subGroup.getProperty(j);
                    String displayName = idp.getPropertyAsString("DisplayName");
                    String idpUri = idp.getPropertyAsString("IdpUri");
                    String providerType = idp.getPrimitivePropertyAsString("ProviderType");
                    String usernameEndpoint = idp.getPrimitivePropertyAsString("UsernameEndpoint");
                    // Providers are appended in response order and flattened across groups, so
                    // groups [A,B] and [C] give [A,B,C].
                    identityProviders.add(
                            new IdentityProvider (displayName, idpUri, providerType, usernameEndpoint));
                }
            }

            return identityProviders;
        }
        catch (WebServiceException e) {
            logger.error("IDP getting error",e);
            // As in GetIDPIconRequest, only the innermost detail element name is logged, and null
            // is returned whether or not the error was a fault.
            if (e.isSoapFault()) {
                SoapFault soapFault = (SoapFault) e.getCause();
                Node errorDetailNode = soapFault.detail;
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
        // Same endpoint as the icon request with a different SOAPAction, so this header must match
        // this request's body element.
        String action = "http://talmezo.com/security/sso-assistant-services/2014/06/ISsoAssistantService/GetIdentityProviderList";
        String identityProviderSSOAssistantURL = UrlHelper.getIdentityProviderSSOAssistantURL();
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("SOAPAction",action));
        return makeWebServiceCall(command, headerList, identityProviderSSOAssistantURL);
    }
}
