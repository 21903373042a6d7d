package bingo.oauth.client.token;

import bingo.oauth.client.OAuth2ClientContextHolder;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

import javax.servlet.http.HttpSession;

/**
 * Keeps access token, refresh token and expiration time in the HTTP session of the current
 * request, under a key made of the resource's id and the userId, so two resources in one session
 * never share a token.
 */
public class HttpSessionCredentialStore implements CredentialStore {
	private final OAuth2ProtectedResourceDetails resource;

	public HttpSessionCredentialStore(OAuth2ProtectedResourceDetails resource) {
		this.resource = resource;
	}

	public boolean load(String userId, Credential credential) {
		Object[] stored = (Object[]) getSession().getAttribute(getKey(userId));
		if (stored == null) {
			return false;
		}
		credential.setAccessToken((String) stored[0]);
		credential.setRefreshToken((String) stored[1]);
		credential.setExpirationTimeMilliseconds((Long) stored[2]);
		return true;
	}

	public void store(String userId, Credential credential) {
		getSession().setAttribute(getKey(userId), new Object[] { credential.getAccessToken(),
				credential.getRefreshToken(), credential.getExpirationTimeMilliseconds() });
	}

	public void delete(String userId, Credential credential) {
		getSession().removeAttribute(getKey(userId));
	}

	/**
	 * The store is created before any request, so the session is looked up at each call.
	 */
	private HttpSession getSession() {
		return OAuth2ClientContextHolder.getContext().getServletRequest().getSession();
	}

	private String getKey(String userId) {
		return "HttpSessionCredentialStore:" + resource.getId() + ":" + userId;
	}
}
