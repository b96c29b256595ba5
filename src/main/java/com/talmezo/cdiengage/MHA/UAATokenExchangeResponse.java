/*
 * Parses a JSON token-exchange reply into an access token and a refresh token, and stores them
 * with the user id passed by the caller; the getters then return these values. The constructor is
 * the only place that parses. A null reply, or a reply missing either token, leaves all three
 * fields null.
 */
package com.talmezo.cdiengage.MHA;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UAATokenExchangeResponse {

	private static final Logger logger = LoggerFactory.getLogger("ExchangeTokenResponse");
	private String token, refreshToken, userId;

	public UAATokenExchangeResponse(String responseMessage, String userId){
		if(responseMessage!=null) {
			try {
				JSONObject responseObject = new JSONObject(responseMessage);
				// getString throws when a key is absent, so fields are assigned only after both
				// tokens have been read.
				String token = responseObject.getString("access_token");
				String refToken = responseObject.getString("refresh_token");
				logger.debug("access token received");
				this.token = token;
				this.refreshToken = refToken;
				this.userId = userId;
			} catch (Exception ex) {
				try {
					logger.error("failed to parse UAA token response");
				} catch (Exception ex1) {
					logger.error("Unable to parse access token" + ex1.getMessage());
				}
			}

		}
	}

	public String getToken() {
		return token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUserId() {
		return userId;
	}
}
