/*
 * Holds the settings shared by every grant: the id that keys stored credentials, the grant type
 * providers match on, the token endpoint, the scopes and the client credentials. Subclasses set
 * the grant type in their constructors. Nothing is validated, so any field stays null until its
 * setter runs.
 */
package bingo.oauth.client.resource;

import java.util.List;

public class BaseOAuth2ProtectedResourceDetails implements OAuth2ProtectedResourceDetails {
	private String id;
	private String grantType;
	private String accessTokenUri;
	private List<String> scope;
	private String clientId;
	private String clientSecret;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getAccessTokenUri() {
		return accessTokenUri;
	}

	public void setAccessTokenUri(String accessTokenUri) {
		this.accessTokenUri = accessTokenUri;
	}

	public List<String> getScope() {
		return scope;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
