package bingo.oauth.client.exception;

/**
 * Unchecked failure of an OAuth 2 call: no token could be had, or the resource answered an error.
 */
public class OAuth2Exception extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OAuth2Exception(String message) {
		super(message);
	}

	public OAuth2Exception(Throwable cause) {
		super(cause);
	}
}
