/*
 * Both fields start null and are filled through chaining setters; callerIdentifier names the
 * caller, as in the other requests here.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The end of a password reset: the text that the start of the reset sent.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FinishUserCredentialsResetRequest {
    private String callerIdentifier;
    private String token;
}
