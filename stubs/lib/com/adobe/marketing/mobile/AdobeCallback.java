// Stand-in for the Adobe Experience Platform mobile SDK (v1), which no registry serves: keeps what
// it is given and sends nothing.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
