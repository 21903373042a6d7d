package bingo.oauth.client.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UrlUtils {
	/**
	 * scheme://host[:port] and the context path; the port is left out when it is the scheme's
	 * default.
	 */
	public static String buildServerBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		StringBuilder url = new StringBuilder(scheme).append("://").append(request.getServerName());
		if (!("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
			url.append(':').append(port);
		}
		return url.append(request.getContextPath()).toString();
	}

	public static boolean isAjax(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

	/**
	 * The posted parameters, name to values.
	 */
	public static Map<String, String[]> buildPostData(HttpServletRequest request) {
		return request.getParameterMap();
	}

	/**
	 * An HTML page whose form posts the given fields to url as soon as it is loaded.
	 */
	public static String preparePostForm(String url, Map<String, String[]> postData) {
		StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">")
				.append("<form method=\"post\" action=\"").append(escapeHtml(url)).append("\">");
		for (Map.Entry<String, String[]> field : postData.entrySet()) {
			for (String value : field.getValue()) {
				html.append("<input type=\"hidden\" name=\"").append(escapeHtml(field.getKey()))
						.append("\" value=\"").append(escapeHtml(value)).append("\"/>");
			}
		}
		return html.append("</form></body></html>").toString();
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
