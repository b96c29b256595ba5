package com.talmezo.cdiengage.common;

/**
 * Defines a way to notify when a URL has been retrieved.
 */

public interface IFetchedAQMURLListner {

    /**
     * Called with the retrieved URL. Failures arrive through failedToFetchAQMURL instead.
     */
    void fetchedAQMURL(String queryUrl);

    void failedToFetchAQMURL(String message);
}
