/*
 * Stand-in for nutanix.v2.ApiException (the generated Nutanix Prism v2 REST client, which no
 * registry serves): a request that failed, with the HTTP status code (0 when no answer came) and
 * the body of the answer.
 */
package nutanix.v2;

public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String responseBody;

	public ApiException(String message, Throwable cause) {
		super(message, cause);
		this.code = 0;
		this.responseBody = null;
	}

	public ApiException(int code, String message, String responseBody) {
		super(message);
		this.code = code;
		this.responseBody = responseBody;
	}

	public int getCode() {
		return code;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
