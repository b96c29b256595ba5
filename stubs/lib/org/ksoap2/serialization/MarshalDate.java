// Stand-in for ksoap2's org.ksoap2.serialization.MarshalDate (the ksoap2 library is not served by
// any registry): once registered with an envelope, java.util.Date property values are written as
// xsd:dateTime text (UTC, ISO 8601) and reply elements typed xsi:type="xsd:dateTime" are read back
// as java.util.Date.
package org.ksoap2.serialization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MarshalDate {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.setDateMarshal(this);
    }

    String format(Date date) {
        return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    /** Accepts "2024-01-02T03:04:05Z", with or without fractional seconds or a trailing Z. */
    Date parse(String text) throws ParseException {
        String value = text.trim();
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
        }
        int dot = value.indexOf('.');
        if (dot < 0) {
            return utcFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value);
        }
        // Milliseconds only: the fraction is cut or padded to three digits.
        String millis = (value.substring(dot + 1) + "000").substring(0, 3);
        return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(value.substring(0, dot + 1) + millis);
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
