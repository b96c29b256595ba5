// Stand-in for ksoap2's org.ksoap2.transport.HttpResponseException (the ksoap2 library is not
// served by any registry): thrown by HttpTransportSE.call when the server answers with a non-2xx
// HTTP status and no SOAP fault in the body.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
