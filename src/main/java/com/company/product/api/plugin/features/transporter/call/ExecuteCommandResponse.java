/*
 * Answers a command run; the factories success and failed build the two kinds.
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Outcome of a command run on a transporter: whether it could be run at all, and its exit code.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExecuteCommandResponse {

    public enum RESULT {SUCCESS, FAILED}

    private RESULT result;
    /**
     * Boxed and may be null, which isOk accepts as a clean exit.
     */
    private Integer exitCode;

    public ExecuteCommandResponse(RESULT result, Integer exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    public static ExecuteCommandResponse success(Integer exitCode) {
        return new ExecuteCommandResponse(RESULT.SUCCESS, exitCode);
    }

    public static ExecuteCommandResponse failed(Integer exitCode) {
        return new ExecuteCommandResponse(RESULT.FAILED, exitCode);
    }

    public boolean isSuccess() {
        return RESULT.SUCCESS == result;
    }

    public boolean isFailed() {
        // Any result other than SUCCESS, null included, counts as failed; a SUCCESS with exit code
        // 1 is neither failed nor ok.
        return !isSuccess();
    }

    /**
     * The command ran and exited with code 0.
     */
    public boolean isOk() {
        // SUCCESS with null or 0 is ok, SUCCESS with 2 is not, and FAILED with 0 is not; the null
        // check comes first, so a null Integer is never unboxed.
        return isSuccess() && (exitCode == null || exitCode == 0);
    }
}
