/*
 * Receives either the fetched list of Tenant objects or a failure message.
 */
package com.talmezo.cdiengage.common;

import com.talmezo.cdiengage.beans.Tenant;

import java.util.List;

public interface IFetchedTenantListner {
    void fetchedTenantList(List<Tenant> result);

    void failedToFetchTenantList(String message);
}
