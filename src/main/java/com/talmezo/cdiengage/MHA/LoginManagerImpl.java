/*
 * Runs the login sequence: an identity provider request with the user's credentials, then on
 * success a token exchange, then a UAA token request unless the application already holds a UAA
 * token. Each step feeds the next: the IdP reply goes to ExchangeTokenService, and the exchanged
 * token is passed as the password to UAA. Failures become a LoginResponse with success false;
 * platforms whose name contains "360" get an empty message instead of the detailed one.
 */
package com.talmezo.cdiengage.MHA;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.beans.LoginResponse;
import com.talmezo.cdiengage.common.PreferenceManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginManagerImpl implements LoginManager {
    private static final Logger logger = LoggerFactory.getLogger(LoginManager.class);
    /**
     * Static, so the second-factor value is shared by all instances and overwritten on each call.
     */
    private static String twoFactorCode;


    @Override
    public LoginResponse authenticateMhaUser(String username, String password, Long timeOutInSeconds, String twoFactorValue, Boolean rememberPassword) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        LoginManagerImpl.twoFactorCode = twoFactorValue;
        logger.info("Will attempt login for " + username);
        OkHttpClient httpClient = MhaWebServiceUtility.getOkHttpClient();

        long startTime, endTime;
        startTime = System.currentTimeMillis();
        // Create an idp authentication service and invoke a request
        IdpAuthenticationService idpAuthService = new IdpAuthenticationService();
        // Stays null if invokeRequest throws; the null branch below then reports failure.
        IdpAuthenticationResponse idpAuthResponse = null;
        try {
            idpAuthResponse = idpAuthService.invokeRequest(httpClient, username, password, timeOutInSeconds, LoginManagerImpl.twoFactorCode);
        } catch (Exception ex) {
            logger.error("unable to decrypt pass");
        }
        endTime = System.currentTimeMillis();
        double runtime = endTime - startTime;
        // Rounded to whole seconds, e.g. 1600 ms becomes "2 seconds".
        String timeInSeconds = String.valueOf(Math.round(runtime / 1000.)) + " seconds";
        logger.debug("Total IdP request time: " + timeInSeconds);
        // Write back the final result out.
        if (idpAuthResponse == null) {
            logger.error("The IdpAuthenticationResponse is NULL!");
            if (preferenceManager.getEnvironmentInfo().getPlatform().contains("360"))
                return new LoginResponse(false, "", null);
            else
                return new LoginResponse(false, "failed to reach server", null);
        }

        logger.info("auth response fault code:" + idpAuthResponse.getFaultCode());
        // Only a non-empty fault code counts as an IdP failure.
        if (idpAuthResponse.getFaultCode() == null || idpAuthResponse.getFaultCode().isEmpty()) {
            // Exchange the IdP token for a bearer token

            ExchangeTokenService exchangeTokenService = new ExchangeTokenService();
            ExchangeTokenResponse exchangeTokenResponse = exchangeTokenService.invokeRequest(httpClient, idpAuthResponse);
            UAATokenExchangeResponse uaaTokenExchangeResponse;
            // A UAA token already held by the application is reused, and the exchange result above
            // then goes unused.
            if (CDIEngageApplication.getUAAToken() == null) {
                UAATokenExchangeRequest uaaTokenExchangeRequest = new UAATokenExchangeRequest();
                uaaTokenExchangeResponse = uaaTokenExchangeRequest.invoveUAATokenExchange(exchangeTokenResponse.getToken());
                // A missing or empty access token fails the login but still hands the UAA response
                // back to the caller.
                if (uaaTokenExchangeResponse.getToken() == null || uaaTokenExchangeResponse.getToken().length() == 0) {
                    return new LoginResponse(false, "Unable to get an access token from server. Please try again later.", uaaTokenExchangeResponse);
                }
            } else {
                uaaTokenExchangeResponse = CDIEngageApplication.getUAAToken();
            }

            return new LoginResponse(true, "", uaaTokenExchangeResponse);
        } else {
            logger.debug("MHA auth response:" + idpAuthResponse.getFaultCode());
            if (preferenceManager.getEnvironmentInfo().getPlatform().contains("360"))
                return new LoginResponse(false, "", null);
            else
                return new LoginResponse(false, idpAuthResponse.getFaultCode() + "-" + idpAuthResponse.getFaultReason(), null);
        }
    }
}
