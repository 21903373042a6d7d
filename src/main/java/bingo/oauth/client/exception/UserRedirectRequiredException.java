package bingo.oauth.client.exception;

import java.util.Map;

/**
 * The user must be sent to the authorization server first. OAuth2ClientContextFilter redirects
 * the browser to getRedirectUri().
 */
public class UserRedirectRequiredException extends OAuth2Exception {
	private static final long serialVersionUID = 1L;

	private final String redirectUri;

	/**
	 * @param redirectUri the whole authorization URL, its parameters included
	 * @param requestParams parameters to add to it; the providers pass null
	 */
	public UserRedirectRequiredException(String redirectUri, Map<String, String> requestParams) {
		super("A redirect to the authorization server is required: " + redirectUri);
		this.redirectUri = redirectUri;
	}

	public String getRedirectUri() {
		return redirectUri;
	}
}
