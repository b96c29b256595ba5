/*
 * Holds one tenant branch parsed from JSON, with absent keys falling back to defaults: empty
 * strings for ids, name and description, false for both flags, "0" for the branch type and 2 for
 * depth. The branch type is kept as text and turned into a number only when read.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Tenant implements Serializable {
    String branchId;
    String enterpriseId;
    String branchName;
    String branchDescription;
    Boolean isPreferredTenant;
    Boolean isActive;
    String branchTypeId;
    int depth;

    /**
     * Get the branchTypeId as an int
     *
     * @return int
     */
    public int getBranchTypeId() {
        try {
            // optString turns a numeric BranchTypeID into text, so 5 becomes "5" and parses back
            // to 5. A non-numeric value prints a message and gives 0, the same as the default.
            return Integer.parseInt(branchTypeId);
        } catch (NumberFormatException e) {
            System.out.println("Could not parse " + e);
            return 0;
        }
    }

    public Tenant(JSONObject tenantJson) {
        this.branchId = tenantJson.optString("BranchID", "");
        this.enterpriseId = tenantJson.optString("EnterpriseID", "");
        this.branchName = tenantJson.optString("BranchName", "");
        this.branchDescription = tenantJson.optString("BranchDescription", "");
        this.isPreferredTenant = tenantJson.optBoolean("IsPreferredTenant");
        this.isActive = tenantJson.optBoolean("IsActive");
        this.branchTypeId = tenantJson.optString("BranchTypeID", "0");
        this.depth = tenantJson.optInt("depth", 2);
    }

    public String getBranchId() {
        return branchId;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getBranchDescription() {
        return branchDescription;
    }

    public Boolean getIsPreferredTenant() {
        return isPreferredTenant;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public int getDepth() {
        return depth;
    }

}
