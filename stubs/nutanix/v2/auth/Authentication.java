/*
 * Part of the stand-in for the generated Nutanix Prism v2 REST client (nutanix.v2, which no
 * registry serves): a way of authenticating the requests of an ApiClient2.
 */
package nutanix.v2.auth;

import org.apache.http.HttpRequest;

public interface Authentication {

	/** Adds what authenticates the request. */
	void applyTo(HttpRequest request);
}
