/*
 * Lombok data class; both fields are plain strings, and either may be null until set.
 */
package com.company.product.api.services.authentication.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A code from an authenticator app and the secret it was set up with.
 */
@Data
@Accessors(chain = true)
public class VerifyTwoFaTotpSetupRequest {

    private String keyCode;
    private String secretKey;
}
