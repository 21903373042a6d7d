package bingo.oauth.client.filter;

import bingo.oauth.client.OAuth2ClientContext;
import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.exception.UserRedirectRequiredException;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.HttpSessionCredentialStore;
import bingo.oauth.client.token.grant.code.AuthorizationCodeAccessTokenProviderFactory;
import bingo.oauth.client.util.UrlUtils;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Mapped to /* by the web application. Sets the OAuth 2 context of each request, sends the user
 * to the authorization server when a UserRedirectRequiredException comes out of the chain, and
 * takes the authorization server's callback.
 */
public class OAuth2ClientContextFilter implements Filter {
	/**
	 * Where an authorization started by an ajax request comes back to.
	 */
	public static String ajaxCallBackUrl = "/servlet/authcodeajaxcallback";

	/**
	 * The callback that AuthorizationCodeAccessTokenProvider puts in its redirect URI.
	 */
	private String authorizationCodeCallbackUrl = "/servlet/authcodecallback";

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		OAuth2ClientContextHolder.setContext(new OAuth2ClientContext<Credential>(request));
		try {
			String path = request.getRequestURI().substring(request.getContextPath().length());
			if (authorizationCodeCallbackUrl.equals(path)) {
				onAuthorizationCodeCallback(request, response);
			} else if (ajaxCallBackUrl.equals(path)) {
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().print("<html><body>The authorization is done.</body></html>");
			} else {
				chain.doFilter(request, response);
			}
		} catch (IOException | ServletException | RuntimeException e) {
			UserRedirectRequiredException redirect = findRedirect(e);
			if (redirect == null) {
				throw e;
			}
			if (UrlUtils.isAjax(request)) {
				// a script cannot follow the redirect: it gets the URL to open itself
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().print(redirect.getRedirectUri());
			} else {
				response.sendRedirect(redirect.getRedirectUri());
			}
		} finally {
			OAuth2ClientContextHolder.clearContext();
		}
	}

	public void destroy() {
	}

	/**
	 * Exchanges the code for the resource that the provider put in the session, then replays the
	 * original POST or goes back to the original page.
	 */
	private void onAuthorizationCodeCallback(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		HttpSession session = request.getSession();
		String resourceSessionKey = request.getParameter("resourceSessionKey");
		OAuth2ProtectedResourceDetails resource = (OAuth2ProtectedResourceDetails) session.getAttribute(resourceSessionKey);
		// checks the state, exchanges the code and stores the credential
		AuthorizationCodeAccessTokenProviderFactory.create(resource, new HttpSessionCredentialStore(resource))
				.obtainAccessToken(resource);

		String postReturnUrlData = (String) session.getAttribute(resourceSessionKey + "postReturnUrlData");
		String returnUrl = (String) session.getAttribute(resourceSessionKey + "returnUrl");
		session.removeAttribute(resourceSessionKey);
		session.removeAttribute(resourceSessionKey + "postReturnUrlData");
		session.removeAttribute(resourceSessionKey + "returnUrl");
		if (postReturnUrlData != null) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().print(postReturnUrlData);
		} else {
			response.sendRedirect(returnUrl);
		}
	}

	private UserRedirectRequiredException findRedirect(Throwable e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof UserRedirectRequiredException) {
				return (UserRedirectRequiredException) cause;
			}
		}
		return null;
	}
}
