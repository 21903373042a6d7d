/*
 * The Builder gathers the account id, the acting user, the scopes and a private key read from a
 * PKCS#12 file, and build() passes them to the credential. The inherited refresh logic calls
 * executeRefreshToken, which signs a fresh JWT and posts it to the token server URL. The
 * transport, JSON factory and token URL must therefore be set on the builder before the first
 * refresh.
 */
package bingo.oauth.client.token.grant.serviceaccount;

import com.google.api.client.auth.jsontoken.JsonWebSignature;
import com.google.api.client.auth.jsontoken.JsonWebToken;
import com.google.api.client.auth.jsontoken.RsaSHA256Signer;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.security.PrivateKeys;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.List;

/**
 * A credential that gets its token with the "assertion" grant: a JWT naming the service account,
 * signed with its private key. Having no refresh token, it fetches a new token each time it
 * refreshes.
 */
public class ServiceAccountCredential extends Credential {
	private final String serviceAccountId;
	private final String serviceAccountUser;
	private final List<String> serviceAccountScopes;
	private final PrivateKey serviceAccountPrivateKey;

	/**
	 * getTokenServerUrl().build() requires a token server URL on the builder; without one this
	 * throws NullPointerException.
	 */
	protected ServiceAccountCredential(Builder builder) {
		super(builder.getMethod(), builder.getTransport(), builder.getJsonFactory(),
				builder.getTokenServerUrl().build(), builder.getClientAuthentication(),
				builder.getRequestInitializer(), builder.getRefreshListeners());
		this.serviceAccountId = builder.serviceAccountId;
		this.serviceAccountUser = builder.serviceAccountUser;
		this.serviceAccountScopes = builder.serviceAccountScopes;
		this.serviceAccountPrivateKey = builder.serviceAccountPrivateKey;
	}

	@Override
	protected TokenResponse executeRefreshToken() throws IOException {
		// JWT times are whole seconds since the epoch, hence the division of the millisecond
		// clock.
		long now = System.currentTimeMillis() / 1000;
		JsonWebSignature.Header header = new JsonWebSignature.Header();
		header.setAlgorithm("RS256");
		header.setType("JWT");
		JsonWebToken.Payload payload = new JsonWebToken.Payload();
		payload.setIssuer(serviceAccountId);
		// The audience is the token endpoint itself, the same URL the request below is sent to.
		payload.setAudience(getTokenServerEncodedUrl());
		payload.setIssuedAtTimeSeconds(now);
		// The assertion is valid for one hour: issued at 1000 means it expires at 4600.
		payload.setExpirationTimeSeconds(now + 3600);
		// prn is left out when null
		payload.setPrincipal(serviceAccountUser);
		// Scopes are joined with spaces: ["read", "write"] gives "read write". A null scope list
		// makes String.join throw NullPointerException.
		payload.put("scope", String.join(" ", serviceAccountScopes));
		String assertion;
		try {
			assertion = RsaSHA256Signer.sign(serviceAccountPrivateKey, getJsonFactory(), header, payload);
		} catch (GeneralSecurityException e) {
			// Wrapping a signing failure in IOException lets it travel the path the refresh
			// already declares.
			throw new IOException("cannot sign the service account assertion", e);
		}
		TokenRequest request = new TokenRequest(getTransport(), getJsonFactory(),
				new GenericUrl(getTokenServerEncodedUrl()), "assertion");
		// Client authentication is added on top of the signed assertion, so the server receives
		// both.
		request.setClientAuthentication(getClientAuthentication());
		request.put("assertion", assertion);
		return request.execute();
	}

	public static class Builder extends Credential.Builder {
		private String serviceAccountId;
		private String serviceAccountUser;
		private List<String> serviceAccountScopes;
		private PrivateKey serviceAccountPrivateKey;

		public Builder() {
			// The access token is sent as a Bearer Authorization header.
			super(BearerToken.authorizationHeaderAccessMethod());
		}

		@Override
		public ServiceAccountCredential build() {
			return new ServiceAccountCredential(this);
		}

		/**
		 * These overrides only narrow the return type, so a chain of calls keeps access to this
		 * Builder's own setters.
		 */
		@Override
		public Builder setTransport(HttpTransport transport) {
			super.setTransport(transport);
			return this;
		}

		@Override
		public Builder setTokenServerUrl(GenericUrl tokenServerUrl) {
			super.setTokenServerUrl(tokenServerUrl);
			return this;
		}

		@Override
		public Builder setJsonFactory(JsonFactory jsonFactory) {
			super.setJsonFactory(jsonFactory);
			return this;
		}

		@Override
		public Builder setClientAuthentication(HttpExecuteInterceptor clientAuthentication) {
			super.setClientAuthentication(clientAuthentication);
			return this;
		}

		public Builder setServiceAccountId(String serviceAccountId) {
			this.serviceAccountId = serviceAccountId;
			return this;
		}

		public Builder setServiceAccountUser(String serviceAccountUser) {
			this.serviceAccountUser = serviceAccountUser;
			return this;
		}

		public Builder setServiceAccountScopes(List<String> serviceAccountScopes) {
			this.serviceAccountScopes = serviceAccountScopes;
			return this;
		}

		/**
		 * Reads the private key under alias "privatekey", password "notasecret".
		 */
		public Builder setServiceAccountPrivateKeyFromP12File(File p12File) throws GeneralSecurityException, IOException {
			// Store password "notasecret", alias "privatekey" and key password "notasecret"; the
			// test's keytool call creates keys with these values.
			this.serviceAccountPrivateKey = PrivateKeys.loadFromP12File(p12File, "notasecret", "privatekey", "notasecret");
			return this;
		}
	}
}
