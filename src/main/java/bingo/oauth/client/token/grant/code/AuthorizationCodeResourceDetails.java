/*
 * Holds the settings of a resource reached through the authorization-code grant. The constructor
 * fixes the grant type to "authorization_code", which supportsResource in both the provider and
 * its factory requires.
 */
package bingo.oauth.client.token.grant.code;

import bingo.oauth.client.resource.BaseOAuth2ProtectedResourceDetails;

public class AuthorizationCodeResourceDetails extends
		BaseOAuth2ProtectedResourceDetails {

    public AuthorizationCodeResourceDetails() {
        setGrantType("authorization_code");
    }
    
    /**
     * The factory uses this as the authorization server URL that users are redirected to.
     */
    private String userAuthorizationUri;
    private String preEstablishedRedirectUri;

    

    public String getUserAuthorizationUri() {
      return userAuthorizationUri;
    }
    
    public void setUserAuthorizationUri(String userAuthorizationUri) {
      this.userAuthorizationUri = userAuthorizationUri;
    }
    
    public String getPreEstablishedRedirectUri() {
      return preEstablishedRedirectUri;
    }
    
    public void setPreEstablishedRedirectUri(String preEstablishedRedirectUri) {
      this.preEstablishedRedirectUri = preEstablishedRedirectUri;
    }

}
