package bingo.oauth.client.token.grant.serviceaccount;

import bingo.oauth.client.resource.BaseOAuth2ProtectedResourceDetails;

import java.io.File;

/**
 * Settings for the service-account grant. The constructor sets the grant type "assertion" that
 * the providers' supportsResource checks for.
 */
public class ServiceAccountAccessResourceDetails extends BaseOAuth2ProtectedResourceDetails {

	private String serviceAccountId;
	private String serviceAccountUser;
	private File serviceAccountPrivateKeyP12File;

	public ServiceAccountAccessResourceDetails() {
		setGrantType("assertion");
	}

	public String getServiceAccountId() {
		return serviceAccountId;
	}

	public void setServiceAccountId(String serviceAccountId) {
		this.serviceAccountId = serviceAccountId;
	}

	/**
	 * The user the service account acts for; null when it acts for itself.
	 */
	public String getServiceAccountUser() {
		return serviceAccountUser;
	}

	public void setServiceAccountUser(String serviceAccountUser) {
		this.serviceAccountUser = serviceAccountUser;
	}

	/**
	 * PKCS#12 file with the private key under alias "privatekey", password "notasecret".
	 */
	public File getServiceAccountPrivateKeyP12File() {
		return serviceAccountPrivateKeyP12File;
	}

	public void setServiceAccountPrivateKeyP12File(File serviceAccountPrivateKeyP12File) {
		this.serviceAccountPrivateKeyP12File = serviceAccountPrivateKeyP12File;
	}
}
