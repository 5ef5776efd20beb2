/*
 * Describes the outcome of one job action as a result value, a retry flag and an optional reason.
 * The static factories fix the result and the predicates classify it, so callers test isOk or
 * isFail instead of comparing results themselves.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

/**
 * The result of a job action. Instances come from the static factories; the setters return this
 * so they can be chained.
 */
public class RunJobActionResponse {

    /**
     * Set by every factory. Only setResult(null) can leave it null, and each predicate then
     * returns false, since the constant is compared to it.
     */
    private ACTION_RESULT result;

    /**
     * Whether a failed action may be run again. A failure can be retried unless the action says
     * otherwise.
     */
    private boolean canRetry = true;

    private String reason;

    public static RunJobActionResponse succeeded() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.OK);
    }

    public static RunJobActionResponse skipped() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED);
    }

    /**
     * The reason may be null; it is stored as given.
     */
    public static RunJobActionResponse skipped(String reason) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
    }

    public static RunJobActionResponse failed() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED);
    }

    public static RunJobActionResponse failed(String reason) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
    }

    /**
     * Keeps the description from Utils.getDescription, not the throwable itself.
     */
    public static RunJobActionResponse failed(Throwable throwable) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
    }

    public static RunJobActionResponse stopped() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.STOPPED);
    }

    /**
     * Private, so instances only come from the factories and always start with a result.
     */
    private RunJobActionResponse() {
    }

    public boolean isOk() {
        return ACTION_RESULT.OK.equals(result);
    }

    /**
     * True for OK or SKIPPED; STOPPED and both failure results give false.
     */
    public boolean isOkOrSkipped() {
        return isOk() || ACTION_RESULT.SKIPPED.equals(result);
    }

    public boolean isStopped() {
        return ACTION_RESULT.STOPPED.equals(result);
    }

    /**
     * Counts FAILED_CRITICALLY as a failure too; STOPPED is neither ok nor failed.
     */
    public boolean isFail() {
        return ACTION_RESULT.FAILED.equals(result) || ACTION_RESULT.FAILED_CRITICALLY.equals(result);
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    /**
     * Can overwrite a factory's result later: succeeded().setResult(FAILED) makes isFail true and
     * isOk false.
     */
    public RunJobActionResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean getCanRetry() {
        return canRetry;
    }

    public RunJobActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunJobActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Stores the throwable's description in place of any earlier reason.
     */
    public RunJobActionResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }
}
