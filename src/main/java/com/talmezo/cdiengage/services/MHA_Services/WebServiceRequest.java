package com.talmezo.cdiengage.services.MHA_Services;

import org.ksoap2.serialization.SoapObject;

/**
 * Contract for SOAP calls. The single-argument call picks its own endpoint.
 */
public abstract interface WebServiceRequest
{
    public abstract SoapObject makeWebServiceCall(WebServiceCommand paramWebServiceCommand)
            throws WebServiceException;

    public abstract SoapObject makeWebServiceCall(WebServiceCommand paramWebServiceCommand, String paramString)
            throws WebServiceException;

    public abstract SoapObject makeWebServiceCallSimulate(WebServiceCommand paramWebServiceCommand)
            throws WebServiceException;

    public abstract void setTimeout(int paramInt);
}
