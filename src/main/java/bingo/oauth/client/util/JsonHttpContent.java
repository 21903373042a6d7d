package bingo.oauth.client.util;

import com.google.api.client.http.AbstractHttpContent;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Request content written as JSON by Jackson's ObjectMapper, the mapper the template reads answers
 * with, so beans, maps and lists all go out as JSON.
 */
public class JsonHttpContent extends AbstractHttpContent {
	private final Object data;

	public JsonHttpContent(Object data) {
		super("application/json; charset=UTF-8");
		this.data = data;
	}

	public void writeTo(OutputStream out) throws IOException {
		new ObjectMapper().writeValue(out, data);
	}
}
