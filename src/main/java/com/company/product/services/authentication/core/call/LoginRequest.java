/*
 * A mutable request filled through chaining setters. UserAuthenticationProvider sets
 * callerIdentifier to the remote address and sourceHost to that address's host name, or to the
 * address itself.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A sign-in with a user name and password; a null user name asks for the default credentials.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoginRequest {
    private String callerIdentifier;
    private String username;
    private String password;
    private String sourceHost;
}
