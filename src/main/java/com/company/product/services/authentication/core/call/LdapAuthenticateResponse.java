/*
 * The private constructor means instances come only from the four factories. Together they keep
 * one rule: a connection is present only on success, and a reason only on failure. isSuccess looks
 * at the result alone, never at whether the connection is null.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.ldap.dto.LdapConnection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a bind to a directory: the open connection, or why there is none.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class LdapAuthenticateResponse {

    public enum RESULT {
        OK,
        FAIL_INVALID_USERNAME_OR_PASSWORD,
        FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE,
        FAIL_OTHER
    }

    private final RESULT result;
    private final String reason;
    /**
     * Null on every failure response, so read it only after isSuccess is true.
     */
    private final LdapConnection connection;

    public boolean isSuccess() {
        return result == RESULT.OK;
    }

    public static LdapAuthenticateResponse success(LdapConnection connection) {
        return new LdapAuthenticateResponse(RESULT.OK, null, connection);
    }

    public static LdapAuthenticateResponse failInvalidUsernameOrPassword(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD, reason, null);
    }

    public static LdapAuthenticateResponse failDcNotReachable(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE, reason, null);
    }

    public static LdapAuthenticateResponse failOther(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_OTHER, reason, null);
    }
}
