/*
 * Each of the three factories sets one result together with its matching field. ok sets a
 * username, while the failures set a reason, so a successful response carries no reason and a
 * failed one no username. All of them build the response through chained setters, each returning
 * the same instance. Any field can still be changed afterwards through the public setters.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a password reset. The result names match
 * FinishUserCredentialsResetResponseDto.FINISH_RESULT.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FinishUserCredentialsResetResponse {

    public enum FINISH_RESULT {
        OK,
        FAIL_OTHER,
        FAIL_BLOCKED_WAIT
    }

    private FINISH_RESULT result;
    private String reason;
    private String username;

    public static FinishUserCredentialsResetResponse ok(String username) {
        return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.OK).setUsername(username);
    }

    public static FinishUserCredentialsResetResponse failOther(String reason) {
        return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.FAIL_OTHER).setReason(reason);
    }

    public static FinishUserCredentialsResetResponse failBlockedWait(String reason) {
        return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.FAIL_BLOCKED_WAIT).setReason(reason);
    }
}
