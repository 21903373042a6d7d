package bingo.oauth.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request being served, for the token providers and the session credential store.
 *
 * @param <T> the credential type its callers work with
 */
public class OAuth2ClientContext<T> {
	private final HttpServletRequest servletRequest;
	private final HttpServletResponse servletResponse;

	public OAuth2ClientContext(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}
}
