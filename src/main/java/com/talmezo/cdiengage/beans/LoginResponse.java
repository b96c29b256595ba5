package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.MHA.UAATokenExchangeResponse;

public class LoginResponse {
    private final Boolean loginSuccessFlag;
    private final String errorMessage;
    private final Boolean changePassword;
    private final Boolean showForceLogout;
    private final String companyName;
    private final UAATokenExchangeResponse tokenExchangeResponse;


    /**
     * changePassword and showForceLogout are always false and companyName is always "". Only the
     * success flag, message and token response come from the caller.
     */
    public LoginResponse(Boolean loginSuccessFlag, String errorMessage, UAATokenExchangeResponse tokenExchangeResponse) {
        this.loginSuccessFlag = loginSuccessFlag;
        this.errorMessage = errorMessage;
        this.changePassword = Boolean.FALSE;
        this.showForceLogout = Boolean.FALSE;
        this.companyName = "";
        this.tokenExchangeResponse = tokenExchangeResponse;

    }

    /**
     * Returns true if the login is successful, otherwise false.
     */
    public Boolean getLoginSuccessFlag() {
        return loginSuccessFlag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns true if user has to change their account password.
     */
    public Boolean getChangePassword() {
        return changePassword;
    }

    /**
     * Returns true if the force logout option should be shown.
     */
    public Boolean getShowForceLogout() {
        return showForceLogout;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * It may be null, and its fields are null if parsing failed.
     */
    public UAATokenExchangeResponse getTokenExchangeResponse() {
        return tokenExchangeResponse;
    }

    /**
     * Leaves out companyName and the token response. Only the flags and the error message are
     * printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoginResponse{");
        sb.append("loginSuccessFlag=").append(loginSuccessFlag);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append(", changePassword=").append(changePassword);
        sb.append(", showForceLogout=").append(showForceLogout);
        sb.append('}');
        return sb.toString();
    }
}
