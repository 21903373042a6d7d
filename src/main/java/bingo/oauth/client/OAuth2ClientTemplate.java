/*
 * Sends HTTP requests to an OAuth 2 protected resource and returns the body as a stream, a UTF-8
 * string or a Jackson-mapped object. Every string and typed helper funnels into
 * execute(HttpMethod, ...), which gets a Credential from the access token provider, sends the
 * request through executeInternal and retries on 401 or 403 responses. Subclasses supply the
 * provider through initAccessTokenProvider, which the constructor calls once, so the provider
 * stays fixed for the template's life. A first attempt without a token is allowed unless
 * setCanAnonymous(false) is called.
 */
package bingo.oauth.client;

import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.HttpSessionCredentialStore;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.util.Charsets;
import bingo.oauth.client.util.IO;
import bingo.oauth.client.util.JsonHttpContent;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public abstract class OAuth2ClientTemplate {
	/**
	 * When true, a failed token lookup on the first attempt yields a null credential and an
	 * unauthenticated request instead of an exception.
	 */
	private boolean canAnonymous  = true;
	
	private CredentialStore credentialStore;
	private IAccessTokenProvider accessTokenProvider;
	private OAuth2ProtectedResourceDetails resource;
	
	public void setCanAnonymous(boolean canAnonymous) {
		this.canAnonymous = canAnonymous;
	}
	
	public OAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource) {
		this(resource, new HttpSessionCredentialStore(resource));
	}
	
	/**
	 * The asserts only run when the JVM has assertions enabled. The subclass hook runs here,
	 * before any subclass instance field is initialized, so it may rely only on its arguments and
	 * on static state; a resource the provider does not support fails construction with
	 * IllegalArgumentException.
	 */
	public OAuth2ClientTemplate(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore) {
		assert(resource != null);
		assert(credentialStore != null);
		this.resource = resource;
		this.credentialStore = credentialStore;
		
		this.accessTokenProvider = initAccessTokenProvider(this.resource, this.credentialStore);
		
		// check whether current AccessTokenProvider support this resource
		if(!this.accessTokenProvider.supportsResource(this.resource)) {
			throw new IllegalArgumentException("cuurent AccessTokenProvider not support!");
		}
	}
	
	public String getForString(String resourceBaseUrl, String resourceUri) {
		return executeForString(HttpMethod.GET, resourceBaseUrl, resourceUri, null);
	}

	public String postForString(String resourceBaseUrl, String resourceUri, Object content) {
		return executeForString(HttpMethod.POST, resourceBaseUrl, resourceUri, content);
	}

	public String putForString(String resourceBaseUrl, String resourceUri, Object content) {
		return executeForString(HttpMethod.PUT, resourceBaseUrl, resourceUri, content);
	}

	public String deleteForString(String resourceBaseUrl, String resourceUri, Object content) {
		return executeForString(HttpMethod.DELETE, resourceBaseUrl, resourceUri, content);
	}

	/**
	 * The stream from execute is closed in the finally block even when decoding fails; an
	 * IOException while closing is rethrown as OAuth2Exception.
	 */
	public String executeForString(HttpMethod httpMethod, String resourceBaseUrl, String resourceUri, Object content) {
		InputStream result = execute(httpMethod, resourceBaseUrl, resourceUri, content);
		try {
			return toString(result);
		} finally {
			try {
				result.close();
			} catch (IOException e) {
				throw new OAuth2Exception(e);
			}
		}
	}
	
	public InputStream get(String resourceBaseUrl, String resourceUri) {
		return execute(HttpMethod.GET, resourceBaseUrl, resourceUri, null);
	}

	public InputStream post(String resourceBaseUrl, String resourceUri, Object content) {
		return execute(HttpMethod.POST, resourceBaseUrl, resourceUri, content);
	}

	public InputStream put(String resourceBaseUrl, String resourceUri, Object content) {
		return execute(HttpMethod.PUT, resourceBaseUrl, resourceUri, content);
	}

	public InputStream delete(String resourceBaseUrl, String resourceUri, Object content) {
		return execute(HttpMethod.DELETE, resourceBaseUrl, resourceUri, content);
	}
	
	/**
	 * Up to three requests are sent. Example: anonymous access is allowed and no token exists yet,
	 * so the first call goes out without a credential; a 401 makes tryGetCredential(true) demand a
	 * token, throwing if none can be had, and a second call follows; another 401 or 403 fetches a
	 * credential again for a third and final call. Only a 2xx final status returns the body; any
	 * other, including a third 401, raises OAuth2Exception carrying the code.
	 */
	public InputStream execute(HttpMethod httpMethod, String resourceBaseUrl, String resourceUri, Object content) {
		Credential credential = tryGetCredential(false);
		
		HttpResponse response = executeInternal(credential, httpMethod, resourceBaseUrl, resourceUri, content);
		
		// if error has occured, means current credential not valid, try reget AccessToken
		if((HttpStatusCodes.STATUS_CODE_UNAUTHORIZED == response.getStatusCode()) || (HttpStatusCodes.STATUS_CODE_FORBIDDEN == response.getStatusCode())) {
			// A null credential means the first call was anonymous, so a token is now required;
			// otherwise the existing credential's expiry is moved one second into the past so the
			// Credential refreshes its token before the retry instead of resending the rejected
			// one.
			if(null == credential) {
				// it's anonymous access, now authorize
				credential = tryGetCredential(true);
			} else {
				// expired current credential
				credential.setExpirationTimeMilliseconds(System.currentTimeMillis() - 1000);
			}

			// try again cause not valid
			response = executeInternal(credential, httpMethod, resourceBaseUrl, resourceUri, content);
			// try once again
			if((HttpStatusCodes.STATUS_CODE_UNAUTHORIZED == response.getStatusCode()) || (HttpStatusCodes.STATUS_CODE_FORBIDDEN == response.getStatusCode())) {
				// try refresh
				credential = tryGetCredential(true);

				// execute last time
				response = executeInternal(credential, httpMethod, resourceBaseUrl, resourceUri, content);
			}
		}

		// The caller owns the returned stream and must close it; the string and typed helpers in
		// this class do so.
		if(HttpStatusCodes.isSuccess(response.getStatusCode())) {
			try {
				return response.getContent();
			} catch (IOException e) {
				throw new OAuth2Exception(e);
			}
		}

		throw new OAuth2Exception("remote rest return code:" + response.getStatusCode());
	}
	
	//-------------------------------------------------------------------
	
	public <T> T getForObject(Class<T> valueType, String resourceBaseUrl, String resourceUri) {
		return execute(valueType, HttpMethod.GET, resourceBaseUrl, resourceUri, null);
	}

	public <T> T postForObject(Class<T> valueType, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueType, HttpMethod.POST, resourceBaseUrl, resourceUri, content);
	}

	public <T> T putForObject(Class<T> valueType, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueType, HttpMethod.PUT, resourceBaseUrl, resourceUri, content);
	}

	public <T> T deleteForObject(Class<T> valueType, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueType, HttpMethod.DELETE, resourceBaseUrl, resourceUri, content);
	}

	/**
	 * A fresh ObjectMapper per call ignores JSON fields that valueType lacks; any mapping error,
	 * including malformed JSON, is rethrown as OAuth2Exception.
	 */
	public <T> T execute(Class<T> valueType, HttpMethod httpMethod, String resourceBaseUrl, String resourceUri, Object content) {
		InputStream result = execute(httpMethod, resourceBaseUrl, resourceUri, content);
		try {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				return mapper.readValue(result, valueType);
			} catch (Exception e) {
				throw new OAuth2Exception(e);
			}
		} finally {
			try {
				result.close();
			} catch (IOException e) {
				throw new OAuth2Exception(e);
			}
		}
	}
	
	//-------------------------------------------------------------------
	
	public <T> T getForObject(TypeReference<T> valueTypeRef, String resourceBaseUrl, String resourceUri) {
		return execute(valueTypeRef, HttpMethod.GET, resourceBaseUrl, resourceUri, null);
	}

	public <T> T postForObject(TypeReference<T> valueTypeRef, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueTypeRef, HttpMethod.POST, resourceBaseUrl, resourceUri, content);
	}

	public <T> T putForObject(TypeReference<T> valueTypeRef, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueTypeRef, HttpMethod.PUT, resourceBaseUrl, resourceUri, content);
	}

	public <T> T deleteForObject(TypeReference<T> valueTypeRef, String resourceBaseUrl, String resourceUri, Object content) {
		return execute(valueTypeRef, HttpMethod.DELETE, resourceBaseUrl, resourceUri, content);
	}

	/**
	 * Behaves like the Class variant, but the TypeReference keeps generic element types, such as
	 * those of a List, for the mapper.
	 */
	public <T> T execute(TypeReference<T> valueTypeRef, HttpMethod httpMethod, String resourceBaseUrl, String resourceUri, Object content) {
		InputStream result = execute(httpMethod, resourceBaseUrl, resourceUri, content);
		try {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				return mapper.readValue(result, valueTypeRef);
			} catch (Exception e) {
				throw new OAuth2Exception(e);
			}
		} finally {
			try {
				result.close();
			} catch (IOException e) {
				throw new OAuth2Exception(e);
			}
		}
	}
	
	//-------------------------------------------------------------------
	
	private HttpResponse executeInternal(Credential credential, HttpMethod httpMethod, String resourceBaseUrl, String resourceUri, Object content) {
		// A new transport is built for every request; passing the credential as the request
		// initializer lets it add the authorization header, while a null credential sends the
		// request without one.
		HttpTransport transport = new NetHttpTransport();
		HttpRequestFactory requestFactory = transport.createRequestFactory(credential);
		GenericUrl resourceUrl = new GenericUrl(resourceBaseUrl + resourceUri);
		
		try {
			HttpRequest request;
			// Requests are always built as POST and then switched to httpMethod, so GET and DELETE
			// also carry a body: the JSON-encoded content, or an empty form when content is null.
			if(null != content) {
				request = requestFactory.buildPostRequest(resourceUrl, new JsonHttpContent(content));
			} else {
				request = requestFactory.buildPostRequest(resourceUrl, new UrlEncodedContent(new HashMap<String, Object>()));
			}
			request.setMethod(httpMethod);
			// Error statuses must come back as responses rather than exceptions so that execute
			// can inspect 401 and 403 and retry.
			request.setThrowExceptionOnExecuteError(false);
			
			return request.execute();
		} catch (IOException e) {
			throw new OAuth2Exception(e);
		}
    }
    
    @SuppressWarnings("unchecked")
	private Credential tryGetCredential(boolean throwException) {
    	Credential credential = null;
		
		try {
			// get/check context
			OAuth2ClientContext<Credential> context = OAuth2ClientContextHolder.getContext();
			if (context == null) {
				throw new IllegalStateException("No OAuth 2 security context has been established. Unable to access resource '"
						+ resource.getId() + "'.");
			}
			
			// A null token is turned into OAuth2Exception so it follows the same
			// anonymous-or-throw path as a provider failure.
			credential = this.accessTokenProvider.obtainAccessToken(resource);
			if (credential == null) {
				throw new OAuth2Exception("No OAuth 2 Access Token has been established. Unable to access resource '"
						+ resource.getId() + "'.");
			}
		} catch(OAuth2Exception e) {
			if(!this.canAnonymous || throwException) {
				throw e;
			}
			// anonymous access allowed: credential stays null and the request is sent without a Credential
    	}
    	
    	return credential;
    }
    
    /**
     * Called once from the constructor; the returned provider must report support for the resource
     * or construction fails.
     */
    protected abstract IAccessTokenProvider initAccessTokenProvider(OAuth2ProtectedResourceDetails resource, CredentialStore credentialStore);
    
	//-------------------------------------------------------------------
    
    private String toString(InputStream result) {
		try {
			// Response bodies are decoded as UTF-8 regardless of any charset the server declares.
			return IO.toString(result, Charsets.UTF_8);
		} catch (IOException e) {
			throw new OAuth2Exception(e);
		}
    }
}
