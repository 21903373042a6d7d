package bingo.oauth.client.resource;

import java.util.List;

/**
 * What a token provider needs to know about a protected resource.
 */
public interface OAuth2ProtectedResourceDetails {
	/**
	 * Tells resources apart, e.g. in the session credential store.
	 */
	String getId();

	String getGrantType();

	String getAccessTokenUri();

	List<String> getScope();
}
