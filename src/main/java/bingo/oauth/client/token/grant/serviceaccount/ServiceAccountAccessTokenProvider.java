/*
 * Builds a service-account Credential from ServiceAccountAccessResourceDetails and links it to an
 * optional CredentialStore. obtainAccessToken calls newCredential to configure the builder with
 * the transport, JSON factory and P12 private key, then has the store fill the credential under a
 * fixed key. The refresh listener saves under that same key, so the next load picks up refreshed
 * tokens. Checked exceptions become the unchecked OAuth2Exception.
 */
package bingo.oauth.client.token.grant.serviceaccount;

import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * ServiceAccountAccessTokenProvider用于通过服务帐户（Service Account）的方式检索 Or 刷新Access Token.
 * <p>
 *     服务帐号（Service Account）的授权主要应用在程序与程序间的信任问题。
 * </p>
 *
 */
public class ServiceAccountAccessTokenProvider implements IAccessTokenProvider {
	
	private NetHttpTransport transport = new NetHttpTransport();
	private JacksonFactory jsonFactory = new JacksonFactory();
	/**
	 * Every credential made by this provider reads and writes this one store entry.
	 */
	private String sessionCurrentUserKey = "sessionCurrentUserKey";
	
	/**
	 * When null, credentials are neither loaded from nor saved to a store.
	 */
	private CredentialStore credentialStore;
	
	/**
	 * 构造函数
	 * @param credentialStore Credential存储器
	 */
	public ServiceAccountAccessTokenProvider(CredentialStore credentialStore) {
		this.credentialStore = credentialStore;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
		if(resource instanceof ServiceAccountAccessResourceDetails && "assertion".equals(resource.getGrantType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Credential obtainAccessToken(OAuth2ProtectedResourceDetails details) {
		Credential result = null;
		try {
			// The cast fails for other detail types, so callers should check supportsResource
			// first.
			result = newCredential((ServiceAccountAccessResourceDetails) details);
			if(this.credentialStore != null) {
				// Copies any token data stored under the key into the new credential; with no
				// entry it keeps no token until refreshed.
				this.credentialStore.load(this.sessionCurrentUserKey, result);
			}
		}
		catch(GeneralSecurityException ex) {
			throw new OAuth2Exception(ex);
		}
		catch(IOException ex) {
			throw new OAuth2Exception(ex);
		}
		return result;
	}
	
	/**
	 * 创建一个新的Credential对象，并绑定RefreshListener<br>
	 * @param resource ServiceAccountAccessResourceDetails
	 * @return 新建的Credential对象
	 * @throws GeneralSecurityException 读取P12私钥失败时抛出
	 * @throws IOException 读取P12私钥文件失败时抛出
	 */
	private Credential newCredential(ServiceAccountAccessResourceDetails resource) 
			throws GeneralSecurityException, IOException {
		ClientParametersAuthentication clientParametersAuthentication 
			= new ClientParametersAuthentication(resource.getServiceAccountId(), 
					resource.getClientSecret() == null ? "" : resource.getClientSecret());
		ServiceAccountCredential.Builder builder =  new ServiceAccountCredential.Builder()
			.setTransport(transport)
			.setTokenServerUrl(new GenericUrl(resource.getAccessTokenUri()))
			.setJsonFactory(jsonFactory)
			.setClientAuthentication(clientParametersAuthentication)
			.setServiceAccountId(resource.getServiceAccountId())
			.setServiceAccountUser(resource.getServiceAccountUser())
			.setServiceAccountScopes(resource.getScope())
			.setServiceAccountPrivateKeyFromP12File(resource.getServiceAccountPrivateKeyP12File());
		if(this.credentialStore != null) {
			// Writes refreshed tokens back under the key that load reads.
			builder.addRefreshListener(new CredentialStoreRefreshListener(this.sessionCurrentUserKey, this.credentialStore));
		}
		return builder.build();
	}
}
