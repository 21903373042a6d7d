package bingo.oauth.client.token;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.Credential;

/**
 * Gets the credential for a resource with one grant type.
 */
public interface IAccessTokenProvider {
	boolean supportsResource(OAuth2ProtectedResourceDetails resource);

	Credential obtainAccessToken(OAuth2ProtectedResourceDetails resource);
}
