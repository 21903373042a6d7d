/*
 * A stand-in, not part of the library: a small OAuth 2 authorization server and protected
 * resource on this machine, for the tests and the example. Its sign-in stands for one configured
 * user and always consents; every other check is real.
 */
package oauthserver;

import bingo.oauth.client.util.Charsets;
import bingo.oauth.client.util.IO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Settings at start (system properties): stub.clients (id=secret,...), stub.serviceAccounts
 * (id=P12 file,...), stub.user, stub.tokenLifetime (seconds); the port is the first argument.
 */
public class StandInOAuth2Server implements HttpHandler {
	/** What a code, access token or refresh token was issued for. */
	private static class Grant {
		String clientId, redirectUri, scope, principal;
		long expires;
	}

	private final Map<String, String> clients;
	private final Map<String, Certificate> serviceAccounts = new HashMap<String, Certificate>();
	private final String user;
	private final long tokenLifetime;
	private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
	private final ObjectMapper mapper = new ObjectMapper();

	public StandInOAuth2Server(Map<String, String> clients, Map<String, String> serviceAccountP12Files, String user,
			long tokenLifetime) throws Exception {
		this.clients = clients;
		this.user = user;
		this.tokenLifetime = tokenLifetime;
		for (Map.Entry<String, String> account : serviceAccountP12Files.entrySet()) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(account.getValue()))) {
				keyStore.load(in, "notasecret".toCharArray());
			}
			serviceAccounts.put(account.getKey(), keyStore.getCertificate("privatekey"));
		}
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		new StandInOAuth2Server(parse(System.getProperty("stub.clients", "example-web=web-secret,example-app=app-secret,example-sa=sa-secret")),
				parse(System.getProperty("stub.serviceAccounts", "example-sa=serviceaccount.p12")),
				System.getProperty("stub.user", "alice"),
				Long.parseLong(System.getProperty("stub.tokenLifetime", "3600"))).start(port);
		System.out.println("stand-in OAuth 2 server on http://127.0.0.1:" + port);
	}

	/** "a=1,b=2" as a map. */
	public static Map<String, String> parse(String settings) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : settings.split(",")) {
			map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return map;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/oauth/authorize")) {
				authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
			} else if (path.equals("/oauth/token")) {
				token(exchange, form(IO.toString(exchange.getRequestBody(), Charsets.UTF_8)));
			} else if (path.startsWith("/api/")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null
						: accessTokens.get(authorization.substring(7));
				if (grant == null || grant.expires < System.currentTimeMillis()) {
					send(exchange, 401, "{\"error\":\"invalid_token\"}");
				} else {
					resource(exchange, grant);
				}
			} else if (path.startsWith("/public/")) {
				resource(exchange, new Grant());
			} else {
				send(exchange, 404, "{\"error\":\"not_found\"}");
			}
		} catch (Exception e) {
			send(exchange, 500, "{\"error\":\"server_error\"}");
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		if (!clients.containsKey(params.get("client_id"))) {
			send(exchange, 400, "{\"error\":\"invalid_client\"}");
			return;
		}
		Grant grant = grant(params.get("client_id"), params.get("scope"), user);
		grant.redirectUri = params.get("redirect_uri");
		String code = UUID.randomUUID().toString();
		codes.put(code, grant);
		String state = params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
		exchange.getResponseHeaders().set("Location",
				grant.redirectUri + (grant.redirectUri.contains("?") ? "&" : "?") + "code=" + code + state);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
		String clientId = form.get("client_id");
		if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(form.get("client_secret"))) {
			// 400, not 401: the JDK gives no body for a 401 to a streamed POST, and the library
			// then fails with a NullPointerException instead of a TokenResponseException
			send(exchange, 400, "{\"error\":\"invalid_client\"}");
			return;
		}
		String grantType = String.valueOf(form.get("grant_type"));
		Grant grant = null;
		boolean withRefreshToken = false;
		if (grantType.equals("client_credentials")) {
			grant = grant(clientId, form.get("scope"), clientId);
		} else if (grantType.equals("authorization_code")) {
			Grant code = codes.remove(String.valueOf(form.get("code")));
			if (code != null && code.clientId.equals(clientId) && code.redirectUri.equals(form.get("redirect_uri"))) {
				grant = code;
				withRefreshToken = true;
			}
		} else if (grantType.equals("refresh_token")) {
			Grant refresh = refreshTokens.get(String.valueOf(form.get("refresh_token")));
			if (refresh != null && refresh.clientId.equals(clientId)) {
				grant = grant(clientId, refresh.scope, refresh.principal);
			}
		} else if (grantType.equals("assertion")) {
			grant = assertion(clientId, String.valueOf(form.get("assertion")));
		} else {
			send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
			return;
		}
		if (grant == null) {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String accessToken = UUID.randomUUID().toString();
		grant.expires = System.currentTimeMillis() + tokenLifetime * 1000;
		accessTokens.put(accessToken, grant);
		answer.put("access_token", accessToken);
		answer.put("token_type", "Bearer");
		answer.put("expires_in", tokenLifetime);
		if (withRefreshToken) {
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, grant);
			answer.put("refresh_token", refreshToken);
		}
		answer.put("scope", grant.scope);
		send(exchange, 200, mapper.writeValueAsString(answer));
	}

	/**
	 * The JWT's RS256 signature must verify with the certificate of the service account named by
	 * iss, and exp must not be past.
	 */
	@SuppressWarnings("unchecked")
	private Grant assertion(String clientId, String jwt) throws Exception {
		String[] parts = jwt.split("\\.");
		if (parts.length != 3) {
			return null;
		}
		Base64.Decoder base64 = Base64.getUrlDecoder();
		Map<String, Object> claims = mapper.readValue(base64.decode(parts[1]), Map.class);
		Certificate certificate = serviceAccounts.get(claims.get("iss"));
		// Only iss, exp and the RS256 signature are checked here. The aud claim is never read,
		// although RFC 7523 requires the server to reject a JWT bearer assertion that does not
		// name the server itself as its audience.
		if (certificate == null || !(claims.get("exp") instanceof Number)
				|| ((Number) claims.get("exp")).longValue() * 1000 < System.currentTimeMillis()) {
			return null;
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(certificate);
		signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(base64.decode(parts[2]))) {
			return null;
		}
		Object principal = claims.containsKey("prn") ? claims.get("prn") : claims.get("iss");
		return grant(clientId, (String) claims.get("scope"), (String) principal);
	}

	private void resource(HttpExchange exchange, Grant grant) throws IOException {
		String body = IO.toString(exchange.getRequestBody(), Charsets.UTF_8);
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("method", exchange.getRequestMethod());
		answer.put("path", exchange.getRequestURI().getPath());
		answer.put("principal", grant.principal);
		answer.put("scope", grant.scope);
		answer.put("body", body.isEmpty() ? null : contentType.startsWith("application/json") ? mapper.readValue(body, Object.class) : body);
		send(exchange, 200, mapper.writeValueAsString(answer));
	}

	private static Grant grant(String clientId, String scope, String principal) {
		Grant grant = new Grant();
		grant.clientId = clientId;
		grant.scope = scope;
		grant.principal = principal;
		return grant;
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
