/*
 * Buffers a whole stream in memory and decodes it in one step.
 */
package bingo.oauth.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IO {
	/**
	 * Reads the whole stream. The stream is not closed.
	 */
	public static String toString(InputStream in, Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Bytes are decoded only after the last read, so a multibyte character split across two
		// 4096-byte reads stays intact.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), charset);
	}
}
