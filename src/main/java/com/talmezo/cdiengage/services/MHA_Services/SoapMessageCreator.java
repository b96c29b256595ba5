/*
 * Turns a SoapMessageElement tree into a ksoap2 envelope. The root becomes the outgoing
 * SoapObject, and addChildren copies each descendant depth first, as nested objects or plain
 * properties.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SoapMessageCreator
{
    public static SoapSerializationEnvelope createSoapMessage(SoapMessageElement toBeParsedSoapMessageElement) {
        SoapObject request = new SoapObject(toBeParsedSoapMessageElement.getNamespace(), toBeParsedSoapMessageElement.getName());
        // Children are copied only when the flag is true and a list exists. Otherwise the root is
        // sent with no properties.
        if (toBeParsedSoapMessageElement.getHasChildren() && toBeParsedSoapMessageElement.getChildren() != null) {
            addChildren(request, toBeParsedSoapMessageElement);
        }
        // 110 is ksoap2's SOAP 1.1 version value. implicitTypes and disabled adornments keep
        // xsi:type and id attributes out of the XML.
        SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
        soapSerializationEnvelope.dotNet = false;
        soapSerializationEnvelope.implicitTypes = true;
        soapSerializationEnvelope.setAddAdornments(false);
        soapSerializationEnvelope.setOutputSoapObject(request);
        return soapSerializationEnvelope;
    }

    private static void addChildren(SoapObject parentSoapObject, SoapMessageElement parentSoapMessageElement)
    {
        for (SoapMessageElement child : parentSoapMessageElement.getChildren()) {
            // The child's own flag picks nested object or leaf. A child's namespace is used only
            // when it has children.
            if (child.getHasChildren()) {
                SoapObject childObject = new SoapObject(child.getNamespace(), child.getName());
                parentSoapObject.addProperty(child.getName(), childObject);
                addChildren(childObject, child);
            } else {
                parentSoapObject.addProperty(child.getName(), child.getValue());
            }
        }
    }
}
