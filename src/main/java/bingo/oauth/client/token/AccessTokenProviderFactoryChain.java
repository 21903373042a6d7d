/*
 * Combines several provider factories into one, so callers need not know which grant a resource
 * uses. Being a factory itself, a chain can be nested in another chain.
 */
package bingo.oauth.client.token;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.CredentialStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the provider of the first factory, in the order added, that supports the resource.
 */
public class AccessTokenProviderFactoryChain implements IAccessTokenProviderFactory {
	/**
	 * When two factories support the same resource, the one added first wins.
	 */
	private List<IAccessTokenProviderFactory> providerFactories = new ArrayList<IAccessTokenProviderFactory>();

	/**
	 * Returns this so additions can be chained. A duplicate factory is kept but never reached,
	 * because an earlier copy always answers first.
	 */
	public AccessTokenProviderFactoryChain addProviderFactory(IAccessTokenProviderFactory providerFactory) {
		providerFactories.add(providerFactory);
		return this;
	}

	public IAccessTokenProvider getAccessTokenProvider(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore) {
		for (IAccessTokenProviderFactory providerFactory : providerFactories) {
			if (providerFactory.supportsResource(resource)) {
				return providerFactory.getAccessTokenProvider(resource, credentialStore);
			}
		}
		// Reached with an empty chain or when no factory matches. Calling supportsResource first
		// lets a caller avoid this exception.
		throw new IllegalArgumentException("No AccessTokenProvider supports resource '" + resource.getId()
				+ "' with grant type '" + resource.getGrantType() + "'.");
	}

	public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
		for (IAccessTokenProviderFactory providerFactory : providerFactories) {
			if (providerFactory.supportsResource(resource)) {
				return true;
			}
		}
		return false;
	}
}
