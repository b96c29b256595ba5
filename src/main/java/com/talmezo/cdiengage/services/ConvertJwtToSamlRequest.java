/*
 * Exchanges a bearer token at the identity provider's convert endpoint with a blocking GET. It
 * returns the response body as a string, or null when there is no body or any exception occurs.
 * The tenant comes from saved preferences, with a placeholder when none is selected. Since execute
 * blocks, this must not run on the main thread.
 */
package com.talmezo.cdiengage.services;

import android.os.Build;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertJwtToSamlRequest {

	private static final Logger logger = LoggerFactory.getLogger(ConvertJwtToSamlRequest.class);

	private static final String uuid = UUID.randomUUID().toString();
	
	public String invokeJwtToSamlConversionRequest(String token) {
        String options = ""; 
        String constructedIDPEndpoint = PreferenceManager.getInstance().getEnvironmentInfo().getIdpEndpoint();
        
        String tenantId = PreferenceManager.getInstance().getSelectedTenant();
        if(tenantId.isEmpty()) {
        	tenantId = "__preferredtenant__";
        }
        // Tenant abc gives ?disableencryption=true&requestedtenant=abc; the value is appended
        // without URL encoding.
        options += "?disableencryption=true&requestedtenant="+tenantId;
		 
		String tokenUrl = constructedIDPEndpoint + "/token/issue/jwt/convert" + options;
		
        // A new client per call, with 20 s connect and write timeouts and a 30 s read timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        // Besides the accept type and bearer token, two process headers carry the SDK level and
        // the application uuid.
        Request request = new Request.Builder().url(tokenUrl).method("GET", null).addHeader("Accept", "application/3m.emd.fhir.manualQueries-1.0+json").addHeader("Authorization", "Bearer " + token).addHeader("invoker-process", "pqm;2.0.0(5);mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+";292").addHeader("root-process", "pqm;1.0.0;mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+";292").build();
        try {
        	Response response = client.newCall(request).execute();
        	// Any status code with a body returns that body, so error responses come back as text
        	// too.
        	if(response.body()!=null){
				return response.body().string();
			}
		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			logger.error("Failed to convert jwt to SamlToken - "+e.getMessage());			
		}
        
		return null;
	}
}
