package bingo.oauth.client.token;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;

/**
 * Stores the credential under userId each time it is refreshed, whether the token server answered
 * with a token or with an error.
 */
public class CredentialStoreRefreshListener implements CredentialRefreshListener {
	private final String userId;
	private final CredentialStore credentialStore;

	public CredentialStoreRefreshListener(String userId, CredentialStore credentialStore) {
		this.userId = userId;
		this.credentialStore = credentialStore;
	}

	public void onTokenResponse(Credential credential, TokenResponse tokenResponse) throws IOException {
		credentialStore.store(userId, credential);
	}

	public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) throws IOException {
		credentialStore.store(userId, credential);
	}
}
