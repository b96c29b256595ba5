/*
 * Carries the outcome a user chose when resolving a query: a status code, whether it was dismissed
 * and why, a custom or standard response, and a captured note. Being Serializable, it can be put
 * in a Bundle. It has no setters, so the values passed to the constructor are the ones read later.
 */
package com.talmezo.cdiengage.gui;

import com.talmezo.cdiengage.beans.CustomResponse;
import com.talmezo.cdiengage.beans.StandardResponse;

import java.io.Serializable;

public class ResolvedState implements Serializable {

    private int statusCode;
    private CustomResponse customResponse = null;
    private StandardResponse standardResponse = null;
    private Boolean isDismissed = false;
    private Boolean isCustomResponse = false;
    private String dismissReason = null;
    private String capturedNote = null;

    /**
     * Stores each argument as given; any reference may be null, including the boxed dismissed
     * flag.
     */
    public ResolvedState(int status, Boolean dismissed, String dismissReason, CustomResponse customResponse, StandardResponse standardResponse, String capturedNote) {
        this.statusCode = status;
        this.isDismissed = dismissed;
        this.customResponse = customResponse;
        this.dismissReason = dismissReason;
        this.standardResponse = standardResponse;
        this.capturedNote = capturedNote;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Boolean getIsDismissed() {
        return isDismissed;
    }

    public String getDismissReason() {
        return dismissReason;
    }

    public CustomResponse getCustomResponse() {
        return customResponse;
    }

    public StandardResponse getStandardResponse() {
        return standardResponse;
    }

    public String getCapturedNote() { return capturedNote; }
}
