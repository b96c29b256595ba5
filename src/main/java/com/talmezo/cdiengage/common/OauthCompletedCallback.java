/*
 * Receives the outcome of OAuth: the AppAuth TokenResponse or a failure message.
 */
package com.talmezo.cdiengage.common;

import net.openid.appauth.TokenResponse;

public interface OauthCompletedCallback {
    public void oAuthSuccessful(TokenResponse tokenResponse);
    public void oAuthFailed(String failureMessage);
}
