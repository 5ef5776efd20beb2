/*
 * Carries a two-value RESULT; because result is null until set, a reader can see three states.
 */
package com.company.product.api.services.authentication.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether the authenticator code matched.
 */
@Data
@Accessors(chain = true)
public class VerifyTwoFaTotpSetupResponse {

    private RESULT result;

    public enum RESULT {
        OK,
        FAILED
    }
}
