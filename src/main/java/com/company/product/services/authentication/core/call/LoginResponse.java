/*
 * Responses come from the factories. success sets the result together with firstTime, the user
 * info and productConfigured. Every failure goes through fail, which sets only the result and a
 * reason and leaves the other fields null. isSuccess looks at the result alone.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.model.UserInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a sign-in. The result names match LoginResponseDto.RESULT, into which they are
 * converted by name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoginResponse {

    /**
     * Because the conversion goes by name, renaming or removing a constant here breaks the mapping
     * of that result.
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
        FAIL_USER_DISABLED
    }

    private RESULT result;
    private String reason;
    /**
     * Boxed, so these fields are null on failure responses rather than false.
     */
    private Boolean firstTime;
    private Boolean productConfigured;
    private UserInfo userInfo;

    public boolean isSuccess() {
        return result == RESULT.OK;
    }

    public static LoginResponse success(boolean firstTime, UserInfo userInfo, boolean productConfigured) {
        return new LoginResponse().setResult(RESULT.OK).setFirstTime(firstTime).setUserInfo(userInfo)
                .setProductConfigured(productConfigured);
    }

    /**
     * Shared by all the failure factories, so each of them sets exactly the result and a reason
     * and nothing else.
     */
    private static LoginResponse fail(RESULT result, String reason) {
        return new LoginResponse().setResult(result).setReason(reason);
    }

    public static LoginResponse failOther(String reason) {
        return fail(RESULT.FAIL_OTHER, reason);
    }

    public static LoginResponse failBlockedWait(String reason) {
        return fail(RESULT.FAIL_BLOCKED_WAIT, reason);
    }

    public static LoginResponse failDomainNotReachable(String reason) {
        return fail(RESULT.FAIL_DOMAIN_NOT_REACHABLE, reason);
    }

    /**
     * The mail address that the directory gives the user is already another user's.
     */
    public static LoginResponse failEmailUsed(String email) {
        // The address is stored in reason, so for this result reason holds a mail address rather
        // than a message.
        return fail(RESULT.FAIL_EMAIL_USED, email);
    }

    public static LoginResponse failNotConfigured(String reason) {
        return fail(RESULT.FAIL_NOT_CONFIGURED, reason);
    }

    public static LoginResponse failRemoteTenantLogin(String reason) {
        return fail(RESULT.FAIL_REMOTE_TENANT_LOGIN, reason);
    }

    public static LoginResponse failTenantDisabled(String reason) {
        return fail(RESULT.FAIL_TENANT_DISABLED, reason);
    }

    public static LoginResponse failUserDisabled(String reason) {
        return fail(RESULT.FAIL_USER_DISABLED, reason);
    }
}
