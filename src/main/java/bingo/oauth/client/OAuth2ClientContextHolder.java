package bingo.oauth.client;

/**
 * Holds the current thread's context; OAuth2ClientContextFilter sets it for each request and
 * clears it afterwards.
 */
public class OAuth2ClientContextHolder {
	private static final ThreadLocal<OAuth2ClientContext<?>> CONTEXT = new ThreadLocal<OAuth2ClientContext<?>>();

	/**
	 * @return the current thread's context, null outside a filtered request
	 */
	@SuppressWarnings("unchecked")
	public static <T> OAuth2ClientContext<T> getContext() {
		return (OAuth2ClientContext<T>) CONTEXT.get();
	}

	public static void setContext(OAuth2ClientContext<?> context) {
		CONTEXT.set(context);
	}

	public static void clearContext() {
		CONTEXT.remove();
	}
}
