/*
 * Creates the UTF-8 Charset once, when the class loads.
 */
package bingo.oauth.client.util;

import java.nio.charset.Charset;

public class Charsets {
	public static final Charset UTF_8 = Charset.forName("UTF-8");
}
