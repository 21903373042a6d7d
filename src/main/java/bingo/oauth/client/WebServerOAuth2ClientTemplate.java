/*
 * Configures the OAuth 2 client template with a provider drawn from a shared factory chain built
 * from authorization-code, client-credentials and service-account factories. The constructors only
 * delegate; the superclass constructor then calls initAccessTokenProvider to pick the provider for
 * the given resource and credential store.
 */
package bingo.oauth.client;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.AccessTokenProviderFactoryChain;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.token.IAccessTokenProviderFactory;
import bingo.oauth.client.token.grant.client.ClientCredentialsAccessTokenProviderFactory;
import bingo.oauth.client.token.grant.code.AuthorizationCodeAccessTokenProviderFactory;
import bingo.oauth.client.token.grant.serviceaccount.ServiceAccountAccessTokenProviderFactory;

import com.google.api.client.auth.oauth2.CredentialStore;

public class WebServerOAuth2ClientTemplate extends OAuth2ClientTemplate {
	public WebServerOAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource) {
		super(resource);
	}

	public WebServerOAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore) {
		super(resource, credentialStore);
	}
	
    //-------------------------------------------------------------------

	private static IAccessTokenProviderFactory accessTokenProviderFactory = new AccessTokenProviderFactoryChain()
			.addProviderFactory(new AuthorizationCodeAccessTokenProviderFactory())
			.addProviderFactory(new ClientCredentialsAccessTokenProviderFactory())
			.addProviderFactory(new ServiceAccountAccessTokenProviderFactory());
	
    //-------------------------------------------------------------------
    
	@Override
	protected IAccessTokenProvider initAccessTokenProvider(OAuth2ProtectedResourceDetails resource,
			CredentialStore credentialStore) {
		// The factory field is static, so it already exists when the superclass constructor calls
		// this hook, before any instance field of this class would be set.
		return accessTokenProviderFactory.getAccessTokenProvider(resource, credentialStore);
	}
}
