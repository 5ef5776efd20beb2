/*
 * Immutable apart from the event, which setEvent attaches after construction and returns this for
 * chaining. succeeded() and stopped() never allow a retry and carry REASON.NONE. failed() leaves
 * both the retry flag and the reason to the caller.
 */
package com.company.product.api.plugin.misc.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

/**
 * Plain ExtendedCallResult, built through its factory methods.
 */
public class ExtendedCallResultImpl implements ExtendedCallResult {

    private final RESULT result;
    private final boolean canRetry;
    private final ReasonInfo reasonInfo;
    /**
     * Not final; it stays null until setEvent is called.
     */
    private PluginEventHolder event;

    public ExtendedCallResultImpl(RESULT result, boolean canRetry, ReasonInfo reasonInfo) {
        this.result = result;
        this.canRetry = canRetry;
        this.reasonInfo = reasonInfo;
    }

    public static ExtendedCallResultImpl succeeded() {
        return new ExtendedCallResultImpl(RESULT.OK, false, new ReasonInfo(REASON.NONE, null));
    }

    public static ExtendedCallResultImpl stopped() {
        return new ExtendedCallResultImpl(RESULT.STOPPED, false, new ReasonInfo(REASON.NONE, null));
    }

    /**
     * The ReasonInfo built here never holds an exception; for example, failed(true,
     * SOURCE_DISK_MISSING) gives FAILED, canRetry true, reason SOURCE_DISK_MISSING and a null
     * exception.
     */
    public static ExtendedCallResultImpl failed(boolean canRetry, REASON reason) {
        return new ExtendedCallResultImpl(RESULT.FAILED, canRetry, new ReasonInfo(reason, null));
    }

    @Override
    public RESULT getResult() {
        return result;
    }

    @Override
    public boolean canRetry() {
        return canRetry;
    }

    @Override
    public ReasonInfo getReasonInfo() {
        return reasonInfo;
    }

    @Override
    public PluginEventHolder getEvent() {
        return event;
    }

    public ExtendedCallResultImpl setEvent(PluginEventHolder event) {
        this.event = event;
        return this;
    }

    @Override
    public String toString() {
        // Prints the result, the retry flag and the reason only; for example, succeeded() gives
        // ExtendedCallResult{OK, canRetry=false, reason=NONE}. It reads reasonInfo, which the
        // factory methods always set.
        return "ExtendedCallResult{" + result + ", canRetry=" + canRetry + ", reason="
                + reasonInfo.getReason() + '}';
    }
}
