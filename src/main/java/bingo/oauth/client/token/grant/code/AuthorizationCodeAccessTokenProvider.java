/*
 * Runs the authorization-code flow over two servlet requests. On the first request there is no
 * stored credential and no code. The provider saves the resource details, the redirect URI, a
 * random state and the return location in the session. It then throws
 * UserRedirectRequiredException carrying the authorization URL. The callback request brings code
 * and state. parseAuthorizationCode accepts the code only if state matches the session value. The
 * code is then exchanged with the saved redirect URI, and the credential is stored under a fixed
 * key that the next call loads.
 */
package bingo.oauth.client.token.grant.code;

import bingo.oauth.client.OAuth2ClientContext;
import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.exception.UserRedirectRequiredException;
import bingo.oauth.client.filter.OAuth2ClientContextFilter;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.util.UrlUtils;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 通过授权码流程获取凭证; 请求中没有授权码时抛出 UserRedirectRequiredException 以重定向到授权页面.
 */
public class AuthorizationCodeAccessTokenProvider implements
		IAccessTokenProvider {
	private AuthorizationCodeFlow authorizationCodeFlow = null;
	private String sessionCurrentUserKey = "sessionCurrentUserKey";
	/**
	 * This path is appended to the server base URL to form the redirect URI sent to the
	 * authorization server.
	 */
	private String authorizationCodeCallbackUrl = "/servlet/authcodecallback";

	public AuthorizationCodeAccessTokenProvider(
			AuthorizationCodeFlow authorizationCodeFlow) {
		this.authorizationCodeFlow = authorizationCodeFlow;
	}

	public boolean supportsResource(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails) {
		if (oAuth2ProtectedResourceDetails instanceof AuthorizationCodeResourceDetails
				&& "authorization_code"
						.equals(oAuth2ProtectedResourceDetails.getGrantType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The servlet request comes from the context returned by OAuth2ClientContextHolder, so that
	 * context must hold it before this is called.
	 */
	public Credential obtainAccessToken(
			OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails) {
		OAuth2ClientContext<Credential> currentContext = OAuth2ClientContextHolder
				.getContext();
		HttpServletRequest request = currentContext.getServletRequest();

		Credential credential;
		try {
			credential = authorizationCodeFlow
				.loadCredential(sessionCurrentUserKey);
		} catch (IOException ioe) {
			throw new OAuth2Exception(ioe);
		}
		// A stored credential without an access token is treated the same as no credential at all.
		if (credential == null || credential.getAccessToken() == null) {

			String returnedAuthorizationCode = parseAuthorizationCode(request);
			// A null code also covers a missing session or a state mismatch, which restarts the
			// flow with a new state.
			if (returnedAuthorizationCode == null) {
				// 还没有获取过Token 这里用uuid生成一个resource sessionKey，并且在session内缓存.
				String resourceSessionKey = getUUID("oauth");
				// 授权服务器回调的地址
				String redirectUri = UrlUtils.buildServerBaseUrl(request)
						+ authorizationCodeCallbackUrl + "?resourceSessionKey="
						+ resourceSessionKey;

				// getSession() creates a session if needed, because the callback's state check
				// reads it with getSession(false).
				HttpSession session = request.getSession();
				// 先锤定请求关系
				session.setAttribute(resourceSessionKey,
						oAuth2ProtectedResourceDetails);
				// 设置回调的 redirectUrl
				session.setAttribute(
						"AuthorizationCodeAccessTokenProvider:redirectUri",
						redirectUri);
				// 生成 state 参数, 回调时与授权服务器传回的值比对
				String state = getUUID("");
				// The state is removed after the first successful match, so a second callback
				// carrying the same state yields no code.
				session.setAttribute(
						"AuthorizationCodeAccessTokenProvider:state", state);

				// 如果是非ajax的post，提取出其中的post值来.
				if ("POST".equalsIgnoreCase(request.getMethod())
						&& !UrlUtils.isAjax(request)) {
					// 非ajax请求的post需要特殊处理下
					session.setAttribute(resourceSessionKey
							+ "postReturnUrlData",
							calculatePostReturnUrlData(request));
				} else {
					// 设置originalReturnUrl用于回调的时候再跳转回第一次请求的页面
					session.setAttribute(resourceSessionKey + "returnUrl",
							calculateReturnUri(request));
				}
				// 抛出异常，由外层处理重定向到授权地址.
				throw new UserRedirectRequiredException(
						authorizationCodeFlow.newAuthorizationUrl()
								.setRedirectUri(redirectUri).setState(state)
								.build(), null);
			} else {
				// 如果已经传回了verifiedCode则尝试去获取AccessToken
				TokenResponse tokenResponse = null;
				// 将验证code发给验证服务器，以便于得到AccessToken.
				try {
					// 使用之前保存在session中的 RedirectUrl.
					String redirectUri = (String) request
							.getSession().getAttribute(
									"AuthorizationCodeAccessTokenProvider:redirectUri");
					// OAuth 2 requires the token request to repeat the redirect_uri used in the
					// authorization request, hence the session copy.
					tokenResponse = authorizationCodeFlow
							.newTokenRequest(returnedAuthorizationCode)
							.setRedirectUri(redirectUri).execute();
					// This writes to the flow's credential store under the fixed key, which is
					// what loadCredential reads on later calls.
					credential = authorizationCodeFlow.createAndStoreCredential(
							tokenResponse, sessionCurrentUserKey);
				} catch (IOException ioe) {
					throw new OAuth2Exception(ioe);
				}
				return credential;
			}
		} else {
			// 如果之前的验证已经保存了凭证, 则直接把之前的已有凭证返回.
			return credential;
		}
	}

	/**
	 * For non-Ajax POSTs the posted parameters are kept, via UrlUtils, together with the return
	 * URL, rather than a bare URL.
	 */
	private String calculatePostReturnUrlData(HttpServletRequest request) {
		return UrlUtils.preparePostForm(calculateReturnUri(request),
				UrlUtils.buildPostData(request));

	}

	/**
	 * 分析当前请求,看是否有验证code.
	 * 
	 * @param request 当前请求
	 * @return 验证code, 没有时返回null
	 */
	private String parseAuthorizationCode(HttpServletRequest request) {
		if (request.getParameter("code") == null) {
			return null;
		}
		// The full URL, query included, is rebuilt so AuthorizationCodeResponseUrl can parse it.
		// For example, ".../authcodecallback?resourceSessionKey=oauthab&code=x&state=s1" gives
		// code "x" and state "s1".
		StringBuffer buf = request.getRequestURL();
		if (request.getQueryString() != null) {
			buf.append('?').append(request.getQueryString());
		}
		AuthorizationCodeResponseUrl responseUrl = new AuthorizationCodeResponseUrl(
				buf.toString());
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		Object expectedState = session
				.getAttribute("AuthorizationCodeAccessTokenProvider:state");
		if (expectedState == null
				|| !expectedState.equals(responseUrl.getState())) {
			return null;
		}
		session.removeAttribute("AuthorizationCodeAccessTokenProvider:state");
		return responseUrl.getCode();
	}

	// 确定重定向返回的url.
	private String calculateReturnUri(HttpServletRequest request) {
		// Ajax requests return to the filter's fixed Ajax callback URL rather than to their own
		// URL.
		if (UrlUtils.isAjax(request)) {
			return UrlUtils.buildServerBaseUrl(request)
					+ OAuth2ClientContextFilter.ajaxCallBackUrl;
		} else {
			String queryString = request.getQueryString();
			if (queryString != null && !"".equals(queryString)) {
				queryString = "?" + queryString;
			} else {
				queryString = "";
			}
			return request.getRequestURL() + queryString;
		}

	}

	/**
	 * Example: getUUID("oauth") gives "oauth" followed by 32 hex characters with the dashes
	 * removed. A null prefix counts as "".
	 */
	private String getUUID(String prefix) {
		prefix = prefix == null ? "" : prefix;
		return prefix
				+ UUID.randomUUID().toString().replaceAll("-", "");
	}
}
