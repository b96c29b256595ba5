/*
 * Holds an identity provider's name, URI, type and optional username endpoint. getIdpURI returns a
 * non-empty username endpoint in place of the stored URI. hasUserNameEndpoint uses the same
 * non-null, non-empty test, so callers can tell which address they received.
 */
package com.talmezo.cdiengage.beans;

public class IdentityProvider {
    private String providerName;
    private String idpURI;
    private String type;
    private String usernameEndpoint;

    public String getProviderName() {
        return providerName;
    }

    /**
     * Example: an endpoint of null or "" returns idpURI; any other value returns the endpoint.
     */
    public String getIdpURI() {
        if(this.usernameEndpoint != null && this.usernameEndpoint.length() > 0){
            return this.usernameEndpoint;
        }else{
            return this.idpURI;
        }
    }

    public String getType() {
        return type;
    }

    public boolean hasUserNameEndpoint(){
        return (this.usernameEndpoint != null && this.usernameEndpoint.length() > 0);
    }
    public IdentityProvider(String providerName, String idpURI, String type, String usernameEndpoint) {
        this.providerName = providerName;
        this.idpURI = idpURI;
        this.type = type;
        this.usernameEndpoint = usernameEndpoint;
    }
}
