/*
 * Immutable holder passed to makeWebServiceCall. It carries the class named in log lines, a
 * reauthentication flag, and the envelope that takes the request out and, after the call, holds
 * the response in bodyIn.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class WebServiceCommand
{
    private final Class invoker;
    private final boolean attemptToReauthenticate;
    private final SoapSerializationEnvelope soapEnvelope;

    public WebServiceCommand(Class invoker, SoapSerializationEnvelope soapEnvelope, boolean attemptToReauthenticate) {
        this.invoker = invoker;
        this.soapEnvelope = soapEnvelope;
        this.attemptToReauthenticate = attemptToReauthenticate;
    }

    public WebServiceCommand(Class invoker, SoapSerializationEnvelope soapEnvelope) {
        this.invoker = invoker;
        this.soapEnvelope = soapEnvelope;
        // Defaults the flag to true.
        this.attemptToReauthenticate = true;
    }

    public Class getInvoker() {
        return this.invoker;
    }

    public SoapSerializationEnvelope getSoapEnvelope() {
        return this.soapEnvelope;
    }

    public boolean getAttemptToReauthenticate() {
        return this.attemptToReauthenticate;
    }
}
