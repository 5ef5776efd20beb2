/*
 * Describes how one step of a site recovery action item ended: one of four results, an optional
 * reason and a retry flag. The only constructor is private and the result has no setter, so every
 * instance keeps the result its factory gave it.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.utils.Utils;

/**
 * The result of one step of a site recovery action item. Instances come from the static factories;
 * the setters return this.
 */
public class RunSiteRecoveryActionItemResponse {

    public enum RESULT {
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }

    private RESULT result;
    private String reason;
    /**
     * False unless setCanRetry(true) is called, so no factory marks a response as retryable.
     */
    private boolean canRetry;

    public static RunSiteRecoveryActionItemResponse succeeded() {
        return new RunSiteRecoveryActionItemResponse(RESULT.SUCCEEDED);
    }

    public static RunSiteRecoveryActionItemResponse skipped() {
        return new RunSiteRecoveryActionItemResponse(RESULT.SKIPPED);
    }

    /**
     * Unlike skipped(), this one carries a reason; the factories without arguments leave the
     * reason null.
     */
    public static RunSiteRecoveryActionItemResponse skipped(String reason) {
        return new RunSiteRecoveryActionItemResponse(RESULT.SKIPPED).setReason(reason);
    }

    public static RunSiteRecoveryActionItemResponse stopped() {
        return new RunSiteRecoveryActionItemResponse(RESULT.STOPPED);
    }

    public static RunSiteRecoveryActionItemResponse failed() {
        return new RunSiteRecoveryActionItemResponse(RESULT.FAILED);
    }

    public static RunSiteRecoveryActionItemResponse failed(String reason) {
        return new RunSiteRecoveryActionItemResponse(RESULT.FAILED).setReason(reason);
    }

    public static RunSiteRecoveryActionItemResponse failed(Throwable t) {
        // The reason is the text Utils.getDescription gives for the throwable; the throwable
        // itself is not kept on the response.
        return new RunSiteRecoveryActionItemResponse(RESULT.FAILED).setReason(Utils.getDescription(t));
    }

    private RunSiteRecoveryActionItemResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

    public boolean isSucceeded() {
        return RESULT.SUCCEEDED == result;
    }

    public boolean isFailed() {
        return RESULT.FAILED == result;
    }

    public boolean isStopped() {
        return RESULT.STOPPED == result;
    }

    public boolean isSkipped() {
        return RESULT.SKIPPED == result;
    }

    /**
     * Succeeded or skipped: the item may go on with its next step.
     */
    public boolean isSucceededOrSkipped() {
        // Failed and stopped both return false here, so this test treats a stopped step the same
        // as a failed one.
        return isSucceeded() || isSkipped();
    }

    public String getReason() {
        return reason;
    }

    public RunSiteRecoveryActionItemResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public boolean getCanRetry() {
        return canRetry;
    }

    public RunSiteRecoveryActionItemResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }
}
