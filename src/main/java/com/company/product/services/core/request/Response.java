/*
 * Holds the outcome of a service call as a mutable, chainable value. It starts as FINISHED, so a
 * new instance means success until a failure or stop is recorded. The ok, failed and stopped
 * helpers set the result and the reason together, and the is-methods read the result back.
 */
package com.company.product.services.core.request;

/**
 * The outcome of a service call: finished, failed (with the reason) or stopped.
 */
public class Response {

    public enum RESULT {
        FINISHED,
        FAILED,
        STOPPED
    }

    /**
     * A freshly built response already counts as a success.
     */
    private RESULT result = RESULT.FINISHED;
    private String reason;

    public RESULT getResult() {
        return result;
    }

    public Response setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public Response setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public Response ok() {
        // Clears the reason so that a response reused after a failure does not keep an outdated
        // message.
        return setResult(RESULT.FINISHED).setReason(null);
    }

    public Response failed(String reason) {
        return setResult(RESULT.FAILED).setReason(reason);
    }

    /**
     * Marks the response stopped; it is given back as the response type that the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends Response> T stopped() {
        // Only the result changes here: any reason already set is kept. The cast is unchecked, so
        // the caller's expected type must match the runtime class.
        return (T) setResult(RESULT.STOPPED);
    }

    public boolean isSuccess() {
        return result == RESULT.FINISHED;
    }

    public boolean isFailed() {
        return result == RESULT.FAILED;
    }

    public boolean isStopped() {
        return result == RESULT.STOPPED;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses print their own name, and leaves out the
        // reason when it is null. For example, a failure with the reason "disk full" prints
        // Response{result=FAILED, reason=disk full}.
        return getClass().getSimpleName() + "{result=" + result + (reason == null ? "" : ", reason=" + reason) + "}";
    }
}
