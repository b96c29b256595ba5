/*
 * Sends a command's envelope over HTTP with ksoap2 and turns the outcome into a SoapObject or a
 * WebServiceException. Both public overloads, and the overrides in the two request classes, call
 * the protected three-argument method. That method builds a new transport per call with the
 * current timeout. A SOAP fault in the reply is thrown, then caught as an IOException, so it
 * leaves as a fault-flagged WebServiceException.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.common.UrlHelper;

import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceRequestImpl
        implements WebServiceRequest
{
    private static final Logger logger = LoggerFactory.getLogger(WebServiceRequestImpl.class);
    /**
     * Milliseconds. It is read when each call builds its transport, so setTimeout affects only
     * later calls.
     */
    private int timeout = 30000;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public SoapObject makeWebServiceCall(WebServiceCommand command) throws WebServiceException {
        return makeWebServiceCall(command, null, UrlHelper.getFFTURL());
    }

    public SoapObject makeWebServiceCall(WebServiceCommand command, String url) throws WebServiceException {
        return makeWebServiceCall(command, null, url);
    }

    protected SoapObject makeWebServiceCall(WebServiceCommand command, List<HeaderProperty> headerList, String url) throws WebServiceException {
        logger.info("Sending " + command.getInvoker().getSimpleName() + " request to " + url);

        HttpTransportSE ht = new HttpTransportSE(url, this.timeout);
        ht.debug = false;

        SoapObject soapResult = null;

        try {
            PreferenceManager.getInstance().getCurrentConnectionValue();
            SoapSerializationEnvelope soapEnvelope = command.getSoapEnvelope();

            // The soap action argument is null, so a SOAPAction reaches the server only through
            // headerList, which both public overloads pass as null.
            ht.call(null, soapEnvelope, headerList);

            // The transport stores the parsed reply in the envelope's bodyIn. When that is null,
            // the method returns null.
            if (command.getSoapEnvelope().bodyIn != null) {
                if ((command.getSoapEnvelope().bodyIn instanceof SoapFault)) {
                    throw ((SoapFault) command.getSoapEnvelope().bodyIn);
                }
                soapResult = (SoapObject) command.getSoapEnvelope().bodyIn;
            }
        } catch (HttpResponseException e) {
            // This catch must stay before the IOException one, since HttpResponseException is an
            // IOException.
            logger.error(command.getInvoker().getSimpleName() + " HttpResponseException Status: " + e.getStatusCode(), e);

            throw new WebServiceException("HTTP Response Code: " + e.getStatusCode(), e);
        } catch (XmlPullParserException e) {
            logger.error(command.getInvoker().getSimpleName() + " XmlPullParserException Response parsing exception", e);

            throw new WebServiceException("SOAP parsing error", e);
        } catch (IOException e) {
            // Also catches the SoapFault thrown above, because SoapFault extends IOException.
            if ((e instanceof SoapFault)) {
                logger.error(command.getInvoker().getSimpleName() + " Server returned SoapFault", e);

                throw new WebServiceException(true, e);
            }
            logger.error(command.getInvoker().getSimpleName() + " IOException", e);

            throw new WebServiceException(e);
        }

        return soapResult;
    }
    @Override
    public SoapObject makeWebServiceCallSimulate(WebServiceCommand command) throws WebServiceException {
        return null;
    }

}
