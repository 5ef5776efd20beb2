/*
 * Lombok data class with chained setters; a response bundles the outcome, the product's
 * configuration flags, the user's info and the attempt counters.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The outcome of a login, the logged user and whether the caller may try again.
 */
@Data
@Accessors(chain = true)
public class LoginResponseDto {

    private String reason;
    private RESULT result;
    private Boolean productConfigured;
    private Boolean firstTime;
    private UserInfoDto userInfo;
    private CanTryResponseDto canTry;

    /**
     * Besides OK and the FAIL_ values, the two REQUEST_ values ask for a second step: a two-factor
     * code or a two-factor setup.
     */
    public enum RESULT {
        OK,
        FAIL_OTHER,
        FAIL_BLOCKED_WAIT,
        FAIL_DOMAIN_NOT_REACHABLE,
        FAIL_EMAIL_USED,
        FAIL_NOT_CONFIGURED,
        FAIL_REMOTE_TENANT_LOGIN,
        FAIL_TENANT_DISABLED,
        FAIL_USER_DISABLED,
        REQUEST_LOGIN_TWO_FA,
        REQUEST_SETUP_TWO_FA
    }
}
