/*
 * Unlike LoginRequest it carries no user name or password, only the code and the caller fields;
 * the setters chain.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The second step of a sign-in: the code of the authenticator app, a code sent by mail or a backup
 * code.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoginWithTwoFaRequest {
    private String keyCode;
    private String callerIdentifier;
    private String sourceHost;
}
