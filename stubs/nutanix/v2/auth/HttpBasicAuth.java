/*
 * Stand-in for nutanix.v2.auth.HttpBasicAuth (the generated Nutanix Prism v2 REST client, which no
 * registry serves): HTTP Basic authentication with a user name and password.
 */
package nutanix.v2.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;

public class HttpBasicAuth implements Authentication {

	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void applyTo(HttpRequest request) {
		if (username == null && password == null) {
			return;
		}
		String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
		request.setHeader(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
