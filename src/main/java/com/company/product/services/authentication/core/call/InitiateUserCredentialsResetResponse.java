/*
 * Only failure results have factories; OK_EMAIL and OK_LOCAL are set through the chaining setters.
 * canDoLocal is a boxed Boolean: failBlockedWait always sets it to false, failOther and
 * failImpossible take it from their caller, and it stays null on a response built without a
 * factory.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of starting a password reset. The result names match
 * InitiateUserCredentialsResetResponseDto.START_RESULT.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitiateUserCredentialsResetResponse {

    public enum START_RESULT {
        OK_EMAIL,
        OK_LOCAL,
        FAIL_OTHER,
        FAIL_BLOCKED_WAIT,
        FAIL_IMPOSSIBLE
    }

    private START_RESULT result;
    private String reason;
    private Boolean canDoLocal;

    public static InitiateUserCredentialsResetResponse failOther(String reason, boolean canDoLocal) {
        return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_OTHER).setReason(reason).setCanDoLocal(canDoLocal);
    }

    public static InitiateUserCredentialsResetResponse failBlockedWait(String reason) {
        return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_BLOCKED_WAIT).setReason(reason).setCanDoLocal(false);
    }

    /**
     * FAIL_IMPOSSIBLE carries no reason text, only the canDoLocal flag.
     */
    public static InitiateUserCredentialsResetResponse failImpossible(boolean canDoLocal) {
        return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_IMPOSSIBLE).setCanDoLocal(canDoLocal);
    }
}
