/*
 * Mutable command result with chained Lombok accessors, built empty or from a result and an exit
 * code.
 */
package com.company.product.services.transporter.discovery.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a command run through a transporter ended, with its exit code.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ExecuteCommandResponse {

    public enum RESULT {
        SUCCESS,
        FAILED
    }

    private RESULT result;
    private Integer exitCode;
    /**
     * Set when the command ended because it was asked to stop.
     */
    private boolean stopped;

    /**
     * Leaves stopped false; only its setter changes it.
     */
    public ExecuteCommandResponse(RESULT result, Integer exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    /**
     * On an empty response the result is null, so both isSuccess and isFailed return false.
     */
    public boolean isSuccess() {
        return result == RESULT.SUCCESS;
    }

    public boolean isFailed() {
        return result == RESULT.FAILED;
    }
}
