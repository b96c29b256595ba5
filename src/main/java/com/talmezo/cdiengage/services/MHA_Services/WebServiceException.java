/*
 * Checked exception that WebServiceRequestImpl raises for transport, HTTP and parse errors. A flag
 * marks SOAP faults, so callers can cast the cause to SoapFault.
 */
package com.talmezo.cdiengage.services.MHA_Services;

public class WebServiceException
        extends Exception
{
    /**
     * Constructors without a flag argument set it to false, and only those taking a Boolean can
     * set true.
     */
    private final Boolean soapFault;

    public WebServiceException(Boolean soapFault)
    {
        // Leaves message and cause null.
        this.soapFault = soapFault;
    }

    public WebServiceException(String message) {
        super(message);
        this.soapFault = false;
    }

    public WebServiceException(Throwable cause) {
        this(false, cause);
    }

    public WebServiceException(Boolean soapFault, Throwable cause) {
        super(cause);
        this.soapFault = soapFault;
    }

    public WebServiceException(String message, Throwable cause) {
        this(false, message, cause);
    }

    public WebServiceException(Boolean soapFault, String message, Throwable cause) {
        super(message, cause);
        this.soapFault = soapFault;
    }

    public Boolean isSoapFault() {
        return this.soapFault;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("WebServiceException{");
        sb.append(", soapFault=").append(this.soapFault);
        sb.append(", message=").append(getMessage());
        sb.append('}');
        return sb.toString();
    }
}
