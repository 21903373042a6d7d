/*
 * Obtains a client-credentials access token and keeps it in a CredentialStore. obtainAccessToken
 * builds a fresh Credential with newCredential and first tries to fill it from the store. Only
 * when the store has no entry does it post a client_credentials token request to the resource's
 * token URI and save the result. newCredential sets up bearer-header access and client id/secret
 * authentication. It also adds a listener that writes refreshed tokens back under the same key,
 * and its refresh asks the token endpoint for a brand-new token.
 */
package bingo.oauth.client.token.grant.client;

import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;

/**
 * Gets a token with the client-credentials grant. A credential already in the store under the
 * fixed key is reused, and the token endpoint is called when none is found or when the credential
 * refreshes.
 */
public class ClientCredentialsAccessTokenProvider implements
		IAccessTokenProvider {
	/**
	 * The credentials this instance builds also use this transport and JSON factory, so first
	 * fetches and refreshes go through the same HTTP stack.
	 */
	private NetHttpTransport transport = new NetHttpTransport();
	private JacksonFactory jsonFactory = new JacksonFactory();
	/**
	 * The load, the store and the refresh listener all use this literal key, so they all address
	 * one entry in the store.
	 */
	private String sessionCurrentUserKey = "sessionCurrentUserKey";
	private CredentialStore credentialStore;

	public ClientCredentialsAccessTokenProvider(CredentialStore credentialStore) {
		this.credentialStore = credentialStore;
	}

	/**
	 * Both checks must pass: a ClientCredentialsResourceDetails whose grant type was changed to
	 * another string is refused.
	 */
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

	public Credential obtainAccessToken(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails) {
		try {
			// The cast assumes supportsResource returned true; any other details type fails here
			// with ClassCastException.
			Credential credential = newCredential(((ClientCredentialsResourceDetails) oAuth2ProtectedResourceDetails));
			// load returns true after copying the stored token into credential, and then no
			// network call is made.
			if (!credentialStore.load(sessionCurrentUserKey, credential)) {
				GenericUrl tokenUrl = new GenericUrl(
						oAuth2ProtectedResourceDetails.getAccessTokenUri());
				TokenRequest request = new TokenRequest(transport, jsonFactory,
						tokenUrl, "client_credentials");
				// The request uses the credential's ClientParametersAuthentication, so client_id
				// and client_secret go as form parameters, as they do on refresh.
				request.setClientAuthentication(credential
						.getClientAuthentication());
				request.setScopes(oAuth2ProtectedResourceDetails.getScope());
				// Copies the access token, expiry and any refresh token from the response before
				// it is persisted.
				credential.setFromTokenResponse(request.execute());
				credentialStore.store(sessionCurrentUserKey, credential);
			}
			return credential;
		} catch (IOException ex) {
			throw new OAuth2Exception(ex);
		}
	}

	private Credential newCredential(
			ClientCredentialsResourceDetails clientCredentialsResourceDetails) {
		ClientParametersAuthentication clientAuthentication = new ClientParametersAuthentication(
				clientCredentialsResourceDetails.getClientId(),
				clientCredentialsResourceDetails.getClientSecret());
		// The Builder only gathers settings; its build() would give a plain Credential, so its
		// getters feed the anonymous subclass below.
		Credential.Builder builder = new Credential.Builder(
				BearerToken.authorizationHeaderAccessMethod())
				.setTransport(transport)
				.setJsonFactory(jsonFactory)
				.setTokenServerEncodedUrl(
						clientCredentialsResourceDetails.getAccessTokenUri())
				.setClientAuthentication(clientAuthentication);
		// With a null store no listener is added, so refreshed tokens are not written anywhere.
		if (credentialStore != null) {
			builder.addRefreshListener(new CredentialStoreRefreshListener(
					sessionCurrentUserKey, credentialStore));
		}
		// This grant gives no refresh token, so a refresh asks for a new client-credentials
		// token. Without it an expired or revoked token would be reloaded from the store forever.
		return new Credential(builder.getMethod(), builder.getTransport(), builder.getJsonFactory(),
				builder.getTokenServerUrl().build(), builder.getClientAuthentication(),
				builder.getRequestInitializer(), builder.getRefreshListeners()) {
			@Override
			protected TokenResponse executeRefreshToken() throws IOException {
				TokenRequest request = new TokenRequest(getTransport(), getJsonFactory(),
						new GenericUrl(getTokenServerEncodedUrl()), "client_credentials");
				request.setClientAuthentication(getClientAuthentication());
				// Scopes are read from the resource details again on each refresh.
				request.setScopes(clientCredentialsResourceDetails.getScope());
				return request.execute();
			}
		};
	}

}
