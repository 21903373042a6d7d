package bingo.oauth.client;

import javax.servlet.http.HttpServletRequest;

/**
 * The request being served, for the token providers and the session credential store.
 *
 * @param <T> the credential type its callers work with
 */
public class OAuth2ClientContext<T> {
	private final HttpServletRequest servletRequest;

	public OAuth2ClientContext(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}
}
