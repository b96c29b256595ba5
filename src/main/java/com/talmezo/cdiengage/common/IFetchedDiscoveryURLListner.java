/*
 * Receives the discovery lookup's outcome: the endpoint URL or a failure message.
 */
package com.talmezo.cdiengage.common;

public interface IFetchedDiscoveryURLListner {
    void fetchedDiscoveryUrl(String result);

    void failedToFetchDiscoveryURL(String message);
}
