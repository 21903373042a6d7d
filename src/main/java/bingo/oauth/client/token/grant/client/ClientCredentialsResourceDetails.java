package bingo.oauth.client.token.grant.client;

import bingo.oauth.client.resource.BaseOAuth2ProtectedResourceDetails;

/**
 * Settings for the client-credentials grant. The constructor sets the grant type that the
 * providers' supportsResource checks for.
 */
public class ClientCredentialsResourceDetails extends BaseOAuth2ProtectedResourceDetails {

	public ClientCredentialsResourceDetails() {
		setGrantType("client_credentials");
	}
}
