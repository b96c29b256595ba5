/*
 * Contract for sending a WebServiceCommand and getting the SOAP response body, to a default or
 * given URL, plus a simulated call and a timeout setter.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import org.ksoap2.serialization.SoapObject;

public interface WebServiceRequest
{
    SoapObject makeWebServiceCall(WebServiceCommand command)
            throws WebServiceException;

    SoapObject makeWebServiceCall(WebServiceCommand command, String url)
            throws WebServiceException;

    SoapObject makeWebServiceCallSimulate(WebServiceCommand command)
            throws WebServiceException;

    void setTimeout(int timeout);
}
