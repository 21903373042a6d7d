/*
 * Supplies ClientCredentialsAccessTokenProvider instances for client-credentials resources.
 * supportsResource applies the same type and grant-type test as the provider itself.
 */
package bingo.oauth.client.token.grant.client;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.token.IAccessTokenProviderFactory;

import com.google.api.client.auth.oauth2.CredentialStore;

public class ClientCredentialsAccessTokenProviderFactory implements
		IAccessTokenProviderFactory {

	public IAccessTokenProvider getAccessTokenProvider(
			OAuth2ProtectedResourceDetails resource,
			CredentialStore credentialStore) {
		// The resource argument is not read. Each call returns a new provider bound to the given
		// store.
		return new ClientCredentialsAccessTokenProvider(credentialStore);
	}

	public boolean supportsResource(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails) {
		if (oAuth2ProtectedResourceDetails instanceof ClientCredentialsResourceDetails
				&& "client_credentials"
						.equals(oAuth2ProtectedResourceDetails.getGrantType())) {
			return true;
		} else {
			return false;
		}
	}

}
