/*
 * Starts StandInOAuth2Server and the example web application in Jetty on free ports, then drives
 * them over real HTTP. Code that needs a request context goes through run(): it stores a Job in a
 * static field and requests /job, and JobServlet runs that job inside the filter. A
 * RuntimeException from the job comes back to the test through a second static field. Each test
 * installs a fresh cookie manager, so sessions and the tokens kept in them never carry over
 * between tests. Because this state lives in static fields, the tests cannot run in parallel.
 */
package bingo.oauth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bingo.oauth.client.exception.OAuth2Exception;
import bingo.oauth.client.filter.OAuth2ClientContextFilter;
import bingo.oauth.client.resource.BaseOAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.HttpSessionCredentialStore;
import bingo.oauth.client.token.grant.client.ClientCredentialsResourceDetails;
import bingo.oauth.client.token.grant.serviceaccount.ServiceAccountAccessResourceDetails;
import bingo.oauth.client.util.Charsets;
import bingo.oauth.client.util.IO;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.sun.net.httpserver.HttpServer;

import example.ExampleApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oauthserver.StandInOAuth2Server;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example application and a /job servlet in Jetty, behind the library's filter, against the
 * stand-in server; requests come from a browser-like client that keeps cookies.
 */
public class OAuth2ClientTemplateTest {
	/** What a request to /job runs inside the filter. */
	interface Job {
		/**
		 * The servlet prints the returned value, so its toString becomes the response body that
		 * run() returns.
		 */
		Object run() throws IOException;
	}

	public static class JobServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			try {
				response.getWriter().print(job.run());
			} catch (RuntimeException e) {
				// Kept so run() can rethrow the original exception; the HTTP response alone would
				// lose its type and cause.
				failure = e;
				throw e;
			}
		}
	}

	public static class Answer {
		public String method;
		public String principal;
	}

	/**
	 * Volatile because the test thread writes these fields and a Jetty request thread reads them.
	 */
	private static volatile Job job;
	private static volatile RuntimeException failure;
	private static HttpServer standIn;
	private static Server jetty;
	private static String server;
	private static String app;

	@BeforeClass
	public static void start() throws Exception {
		// Registers the three clients with their secrets and names the key file made for
		// example-sa; start(0) lets the OS pick a free port.
		standIn = new StandInOAuth2Server(StandInOAuth2Server.parse("example-web=web-secret,example-app=app-secret,example-sa=sa-secret"),
				Collections.singletonMap("example-sa", key("serviceaccount").getPath()), "alice", 3600).start(0);
		server = "http://127.0.0.1:" + standIn.getAddress().getPort();
		// These properties are set before Jetty starts, so the servlet it creates reads this
		// server address and the key file key() wrote under target.
		System.setProperty("example.server", server);
		System.setProperty("example.p12", "target/serviceaccount.p12");
		ServletContextHandler context = ExampleApplication.context();
		context.addServlet(JobServlet.class, "/job");
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(context);
		jetty.start();
		// Port 0 let the OS choose; the actual port is read back from the connector.
		app = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		standIn.stop(0);
	}

	@Before
	public void newBrowser() {
		// A CookieManager as the default handler makes HttpURLConnection keep session cookies, so
		// a new one per test means a new session.
		CookieHandler.setDefault(new CookieManager());
	}

	@Test
	public void clientCredentialsTemplateVerbsAndResultKinds() throws Exception {
		final ClientCredentialsResourceDetails details = clientCredentials("app-secret");
		final OAuth2ClientTemplate template = new WebServerOAuth2ClientTemplate(details);
		Map<String, Object> get = json(run(() -> template.getForString(server, "/api/a")));
		assertEquals("GET", get.get("method"));
		assertEquals("example-app", get.get("principal"));
		assertNull(get.get("body"));
		// Reads what the store holds under the key the template uses. Cookies persist within the
		// test, so this runs in the same session as the earlier calls.
		Job storedToken = () -> {
			Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod());
			new HttpSessionCredentialStore(details).load("sessionCurrentUserKey", credential);
			return credential.getAccessToken();
		};
		Object token = run(storedToken);
		assertNotNull(token);

		Map<String, Object> post = json(run(() -> template.postForString(server, "/api/b", Collections.singletonMap("a", 1))));
		assertEquals("POST", post.get("method"));
		assertEquals(Collections.singletonMap("a", 1), post.get("body"));
		assertEquals("PUT example-app", run(() -> {
			Answer answer = template.putForObject(Answer.class, server, "/api/c", Arrays.asList(1, 2));
			return answer.method + " " + answer.principal;
		}));
		assertEquals("DELETE", run(() -> template.deleteForObject(new TypeReference<Map<String, Object>>() {
		}, server, "/api/d", null).get("method")));
		assertTrue(run(() -> {
			try (InputStream in = template.get(server, "/api/e")) {
				return IO.toString(in, Charsets.UTF_8);
			}
		}).contains("\"path\":\"/api/e\""));
		// The same token after five more calls shows that it was reused rather than fetched again.
		assertEquals("the token is fetched once, then taken from the store", token, run(storedToken));

		// Plants a token the server does not know; the next call must have it refused and get a
		// new one.
		run(() -> {
			Credential revoked = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken("revoked");
			new HttpSessionCredentialStore(details).store("sessionCurrentUserKey", revoked);
			return null;
		});
		assertEquals("a refused token is replaced", "example-app", json(run(() -> template.getForString(server, "/api/f"))).get("principal"));
		assertNotEquals("revoked", run(storedToken));
	}

	@Test
	public void authorizationCodeGetComesBackToThePage() throws Exception {
		// Following redirects walks from the app to authorize, then to the callback, then back to
		// the page. The final URL equals the first, which shows the return URL was kept.
		HttpURLConnection page = open(app + "/example?grant=authorization_code&path=/api/page", true, null);
		Map<String, Object> answer = json(body(page));
		assertEquals("alice", answer.get("principal"));
		assertEquals("/api/page", answer.get("path"));
		assertEquals(app + "/example?grant=authorization_code&path=/api/page", page.getURL().toString());
	}

	@Test
	public void authorizationCodePostIsReplayed() throws Exception {
		// %26%22 decodes to & and ", which checks that the replayed form escapes both characters.
		String fields = "grant=authorization_code&method=POST&note=a%26%22b";
		// The first POST ends at the callback, which prints a form that submits itself when
		// loaded. HttpURLConnection runs no scripts, so the test checks the form and then posts
		// again itself, now with a token in the session.
		String form = body(open(app + "/example", true, fields));
		assertTrue(form, form.contains("action=\"" + app + "/example\""));
		assertTrue(form, form.contains("name=\"note\" value=\"a&amp;&quot;b\""));
		Map<String, Object> answer = json(body(open(app + "/example", true, fields)));
		assertEquals("POST", answer.get("method"));
		assertEquals("alice", answer.get("principal"));
		assertEquals(Collections.singletonMap("note", "a&\"b"), answer.get("body"));
	}

	@Test
	public void authorizationCodeByAjaxGets401WithTheUrl() throws Exception {
		// Redirects are not followed here, so the filter's 401 answer, whose body is the
		// authorization URL, is what comes back.
		HttpURLConnection ajax = open(app + "/example?grant=authorization_code", false, null, "X-Requested-With", "XMLHttpRequest");
		assertEquals(401, ajax.getResponseCode());
		String authorizationUrl = body(ajax);
		assertTrue(authorizationUrl, authorizationUrl.startsWith(server + "/oauth/authorize?"));
		// Opening that URL completes the authorization and lands on the ajax callback page. The
		// next ajax call then gets 200 because the token is in the session.
		HttpURLConnection done = open(authorizationUrl, true, null);
		assertTrue(body(done).contains("The authorization is done."));
		assertEquals(app + OAuth2ClientContextFilter.ajaxCallBackUrl, done.getURL().toString());
		assertEquals(200, open(app + "/example?grant=authorization_code", false, null, "X-Requested-With", "XMLHttpRequest").getResponseCode());
	}

	@Test
	public void authorizationCodeWithAWrongStateIsNotAccepted() throws Exception {
		// The redirects are followed by hand to obtain the callback URL with its real state.
		String authorize = open(app + "/example?grant=authorization_code", false, null).getHeaderField("Location");
		String callback = open(authorize, false, null).getHeaderField("Location");
		// A replaced state must not yield a token: the provider raises a new redirect, and the
		// filter sends the browser to authorize again.
		HttpURLConnection forged = open(callback.replaceAll("state=[^&]*", "state=forged"), false, null);
		assertEquals(302, forged.getResponseCode());
		assertTrue("sent to authorize again", forged.getHeaderField("Location").startsWith(server + "/oauth/authorize?"));
	}

	@Test
	public void serviceAccountActsForItsUserAndAForeignKeyIsRefused() throws Exception {
		// The example's service account is set to act for "bob", which becomes the principal.
		assertEquals("bob", json(body(open(app + "/example?grant=assertion", true, null))).get("principal"));

		// This uses the same account id and secret but a newly generated key the server has no
		// record of, so the signed assertion is rejected with invalid_grant.
		ServiceAccountAccessResourceDetails foreign = new ServiceAccountAccessResourceDetails();
		foreign.setId("foreign");
		foreign.setAccessTokenUri(server + "/oauth/token");
		foreign.setScope(Arrays.asList("read"));
		foreign.setServiceAccountId("example-sa");
		foreign.setClientSecret("sa-secret");
		foreign.setServiceAccountPrivateKeyP12File(key("foreign"));
		final OAuth2ClientTemplate template = new WebServerOAuth2ClientTemplate(foreign);
		OAuth2Exception e = assertThrows(OAuth2Exception.class, () -> run(() -> template.getForString(server, "/api/x")));
		assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("invalid_grant"));
	}

	@Test
	public void errors() throws Exception {
		final OAuth2ClientTemplate template = new WebServerOAuth2ClientTemplate(clientCredentials("app-secret"));
		// Outside a request the holder has no context, so the call fails.
		assertThrows("no context outside the filter", IllegalStateException.class, () -> template.getForString(server, "/api/x"));
		OAuth2Exception notFound = assertThrows(OAuth2Exception.class, () -> run(() -> template.getForString(server, "/nothing")));
		// A 404 from the resource becomes an OAuth2Exception carrying the status in its message.
		assertEquals("remote rest return code:404", notFound.getMessage());
		// Plain base details have no grant type, so no provider supports them and construction
		// fails.
		assertThrows(IllegalArgumentException.class, () -> new WebServerOAuth2ClientTemplate(new BaseOAuth2ProtectedResourceDetails()));

		// a wrong secret: anonymous access still reads a public resource, until it is not allowed
		final OAuth2ClientTemplate wrongSecret = new WebServerOAuth2ClientTemplate(clientCredentials("wrong"));
		// The token request fails with the wrong secret. Anonymous access, on by default, still
		// lets the call go out, and /public answers with no principal.
		assertNull(json(run(() -> wrongSecret.getForString(server, "/public/x"))).get("principal"));
		wrongSecret.setCanAnonymous(false);
		OAuth2Exception refused = assertThrows(OAuth2Exception.class, () -> run(() -> wrongSecret.getForString(server, "/public/x")));
		// With anonymous access off, the token server's error surfaces as the cause.
		assertTrue(refused.getCause() instanceof TokenResponseException);
	}

	//-------------------------------------------------------------------

	private static ClientCredentialsResourceDetails clientCredentials(String clientSecret) {
		ClientCredentialsResourceDetails details = new ClientCredentialsResourceDetails();
		// The id includes the secret, so the two templates in errors() store tokens under
		// different session keys.
		details.setId("test-" + clientSecret);
		details.setAccessTokenUri(server + "/oauth/token");
		details.setClientId("example-app");
		details.setClientSecret(clientSecret);
		details.setScope(Arrays.asList("read"));
		return details;
	}

	/** A new PKCS#12 key made by the JDK's keytool. */
	private static File key(String name) throws Exception {
		// Deleted first, because keytool -genkeypair fails when the alias already exists in the
		// keystore.
		File file = new File("target", name + ".p12");
		file.delete();
		// Runs keytool from the running JDK; the alias and both passwords match what
		// ServiceAccountCredential.Builder reads.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "privatekey", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", "notasecret", "-keypass", "notasecret",
				"-dname", "CN=" + name).inheritIO().start();
		// An exit code of 0 means the key file was written.
		assertEquals(0, keytool.waitFor());
		return file;
	}

	/** Runs the job in a request to /job; what it threw is thrown here. */
	private static String run(Job j) throws IOException {
		job = j;
		failure = null;
		// Redirects are not followed, so the response of /job itself is what comes back.
		String body = body(open(app + "/job", false, null));
		if (failure != null) {
			throw failure;
		}
		return body;
	}

	private static HttpURLConnection open(String url, boolean followRedirects, String form, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		// Headers alternate name and value; an odd count would index past the end of the array.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// For 4xx and 5xx responses getInputStream throws, so the error stream is read instead, as
		// with the 401 in the ajax test.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return IO.toString(in, Charsets.UTF_8);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String text) throws IOException {
		// Jackson reads small JSON integers as Integer, which is why the POST check compares
		// against singletonMap("a", 1).
		return new ObjectMapper().readValue(text, Map.class);
	}
}
