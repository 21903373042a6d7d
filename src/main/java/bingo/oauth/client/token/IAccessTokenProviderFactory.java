/*
 * Builds a provider bound to the given credential store; supportsResource tells which resources it
 * accepts.
 */
package bingo.oauth.client.token;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.CredentialStore;

public interface IAccessTokenProviderFactory {
	IAccessTokenProvider getAccessTokenProvider(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore);

	boolean supportsResource(OAuth2ProtectedResourceDetails resource);
}
