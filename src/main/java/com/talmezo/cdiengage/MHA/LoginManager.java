/*
 * Declares the single login operation that turns credentials and a second factor into a
 * LoginResponse.
 */
package com.talmezo.cdiengage.MHA;

import com.talmezo.cdiengage.beans.LoginResponse;

public interface LoginManager {

    public LoginResponse authenticateMhaUser(String username, String password, Long timeOutInSeconds, String twoFactorValue, Boolean rememberPassword);
}
