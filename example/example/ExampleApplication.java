/*
 * The example web application: Jetty with the library's filter on /* and one servlet, /example,
 * that calls the stand-in's resource (stubs/) with each grant. Settings are system properties
 * whose defaults match the stand-in's; the port is the first argument.
 */
package example;

import bingo.oauth.client.OAuth2ClientTemplate;
import bingo.oauth.client.WebServerOAuth2ClientTemplate;
import bingo.oauth.client.filter.OAuth2ClientContextFilter;
import bingo.oauth.client.resource.BaseOAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.grant.client.ClientCredentialsResourceDetails;
import bingo.oauth.client.token.grant.code.AuthorizationCodeResourceDetails;
import bingo.oauth.client.token.grant.serviceaccount.ServiceAccountAccessResourceDetails;

import com.google.api.client.http.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Each instance builds one client template per grant type in its constructor. It serves /example
 * by picking the template named by the request's grant parameter. Jetty creates the instance
 * itself from the class registered in context().
 */
public class ExampleApplication extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * This base URL serves both the token endpoint and the resource calls. It is read when the
	 * instance is created, so the property must be set before Jetty instantiates the servlet.
	 */
	private final String server = System.getProperty("example.server", "http://127.0.0.1:8081");
	/**
	 * Keyed by each details object's getGrantType(), which is the value the grant request
	 * parameter must match.
	 */
	private final Map<String, OAuth2ClientTemplate> templates = new HashMap<String, OAuth2ClientTemplate>();

	public ExampleApplication() {
		// The literal id and secret are only defaults; settings() lets example.GRANT.clientId and
		// example.GRANT.clientSecret override them.
		AuthorizationCodeResourceDetails code = settings(new AuthorizationCodeResourceDetails(), "example-web", "web-secret");
		code.setUserAuthorizationUri(server + "/oauth/authorize");
		ClientCredentialsResourceDetails client = settings(new ClientCredentialsResourceDetails(), "example-app", "app-secret");
		ServiceAccountAccessResourceDetails account = settings(new ServiceAccountAccessResourceDetails(), "example-sa", "sa-secret");
		// The service account id is the client id, so overriding example.assertion.clientId also
		// changes the account id.
		account.setServiceAccountId(account.getClientId());
		account.setServiceAccountUser(System.getProperty("example.serviceAccountUser", "bob"));
		// A relative path is resolved against the working directory.
		account.setServiceAccountPrivateKeyP12File(new File(System.getProperty("example.p12", "serviceaccount.p12")));
		// The key comes from getGrantType(), so two details with the same grant would overwrite
		// each other. The three grants here are distinct, so each gets its own template.
		for (BaseOAuth2ProtectedResourceDetails details : Arrays.asList(code, client, account)) {
			templates.put(details.getGrantType(), new WebServerOAuth2ClientTemplate(details));
		}
	}

	/**
	 * Fills the details from the settings example.GRANT.clientId and example.GRANT.clientSecret.
	 */
	private <T extends BaseOAuth2ProtectedResourceDetails> T settings(T details, String clientId, String clientSecret) {
		// The grant type must already be set, which each details constructor does. It doubles as
		// the id, so the session credential store keeps tokens apart per grant.
		String grant = details.getGrantType();
		details.setId(grant);
		details.setAccessTokenUri(server + "/oauth/token");
		details.setClientId(System.getProperty("example." + grant + ".clientId", clientId));
		details.setClientSecret(System.getProperty("example." + grant + ".clientSecret", clientSecret));
		// Scopes are separated by spaces: "read write" becomes ["read", "write"]. An empty
		// property gives a single empty scope.
		details.setScope(Arrays.asList(System.getProperty("example.scope", "read write").split(" ")));
		return details;
	}

	/**
	 * grant, method (GET when absent) and path (/api/hello when absent); for POST and PUT the other
	 * fields go as the JSON content. A UserRedirectRequiredException is left to the filter.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A missing or unknown grant parameter finds no template and gets a 400.
		OAuth2ClientTemplate template = templates.get(request.getParameter("grant"));
		if (template == null) {
			response.sendError(400, "grant: authorization_code, client_credentials or assertion");
			return;
		}
		// The name is passed to HttpMethod.valueOf unchanged, so it must match a constant exactly:
		// "post" would throw IllegalArgumentException. The POST/PUT test below is case-sensitive
		// too.
		String method = request.getParameter("method") == null ? "GET" : request.getParameter("method");
		String path = request.getParameter("path") == null ? "/api/hello" : request.getParameter("path");
		Map<String, String> content = null;
		if (method.equals("POST") || method.equals("PUT")) {
			content = new LinkedHashMap<String, String>();
			// Every parameter except grant, method and path becomes a JSON field, including
			// query-string parameters. A parameter given twice keeps only the first value, which
			// is what getParameter returns.
			for (String name : Collections.list(request.getParameterNames())) {
				if (!Arrays.asList("grant", "method", "path").contains(name)) {
					content.put(name, request.getParameter(name));
				}
			}
		}
		// For GET and DELETE the content stays null. A UserRedirectRequiredException thrown here
		// leaves service() and reaches the filter, which sends the browser to authorize.
		String answer = template.executeForString(HttpMethod.valueOf(method), server, path, content);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(answer);
	}

	/**
	 * The web application: the library's filter on /*, this servlet at /example.
	 */
	public static ServletContextHandler context() {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(OAuth2ClientContextFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ExampleApplication.class, "/example");
		return context;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		jetty.setHandler(context());
		jetty.start();
		System.out.println("example on http://127.0.0.1:" + port + "/example?grant=client_credentials");
		jetty.join();
	}
}
