/*
 * Builds an AuthorizationCodeFlow from an AuthorizationCodeResourceDetails and wraps it in an
 * AuthorizationCodeAccessTokenProvider. The flow takes the token URI, client id and secret,
 * authorization URI, scopes and the given store from the caller. The static create is a shortcut
 * that runs getAccessTokenProvider on a new factory.
 */
package bingo.oauth.client.token.grant.code;

import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.token.IAccessTokenProviderFactory;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;

public class AuthorizationCodeAccessTokenProviderFactory implements
		IAccessTokenProviderFactory {

	public static IAccessTokenProvider create(
			OAuth2ProtectedResourceDetails resource,
			CredentialStore credentialStore) {
		return new AuthorizationCodeAccessTokenProviderFactory()
				.getAccessTokenProvider(resource, credentialStore);
	}

	public IAccessTokenProvider getAccessTokenProvider(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails,
			CredentialStore credentialStore) {
		// Each call gets its own transport and JSON factory, so providers do not share them.
		HttpTransport transport = new NetHttpTransport();
		JsonFactory jsonFactory = new JacksonFactory();
		// The cast assumes supportsResource returned true.
		AuthorizationCodeResourceDetails authorizationCodeResourceDetails = (AuthorizationCodeResourceDetails) oAuth2ProtectedResourceDetails;

		// The client id is passed twice: once inside the client authentication for token requests,
		// and once as client_id in the authorization URL.
		AuthorizationCodeFlow.Builder builder = new AuthorizationCodeFlow.Builder(
				BearerToken.authorizationHeaderAccessMethod(), transport,
				jsonFactory, new GenericUrl(
						authorizationCodeResourceDetails.getAccessTokenUri()),
				new ClientParametersAuthentication(
						authorizationCodeResourceDetails.getClientId(),
						authorizationCodeResourceDetails.getClientSecret()),
				authorizationCodeResourceDetails.getClientId(),
				authorizationCodeResourceDetails.getUserAuthorizationUri());
		// The provider's loadCredential and createAndStoreCredential calls read and write through
		// this store.
		builder.setCredentialStore(credentialStore);
		builder.setScopes(oAuth2ProtectedResourceDetails.getScope());
		return new AuthorizationCodeAccessTokenProvider(builder.build());
	}

	public boolean supportsResource(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails) {
		if (oAuth2ProtectedResourceDetails instanceof AuthorizationCodeResourceDetails
				&& "authorization_code"
						.equals(oAuth2ProtectedResourceDetails.getGrantType())) {
			return true;
		} else {
			return false;
		}
	}

}
