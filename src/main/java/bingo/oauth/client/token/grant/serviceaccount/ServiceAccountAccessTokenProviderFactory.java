/*
 * Hands out a new ServiceAccountAccessTokenProvider bound to the given CredentialStore, ignoring
 * the resource argument. supportsResource applies the provider's own test, so a provider returned
 * for an accepted resource also accepts it.
 */
package bingo.oauth.client.token.grant.serviceaccount;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.token.IAccessTokenProviderFactory;

import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * ServiceAccountAccessTokenProviderFactory用于获取ServiceAccountAccessTokenProvider的实例对象。
 *
 */
public class ServiceAccountAccessTokenProviderFactory  implements IAccessTokenProviderFactory {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAccessTokenProvider getAccessTokenProvider(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore) {
		// Each call builds a fresh provider with its own transport and JSON factory.
		return new ServiceAccountAccessTokenProvider(credentialStore);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
		// Needs both the service-account details type and the "assertion" grant type.
		if(resource instanceof ServiceAccountAccessResourceDetails && "assertion".equals(resource.getGrantType())) {
			return true;
		}
		return false;
	}
}
