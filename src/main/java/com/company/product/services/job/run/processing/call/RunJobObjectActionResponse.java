/*
 * Describes the outcome of running one action on a job object. It holds the result kind, a retry
 * flag, a reason text, the seconds spent, a target repository flag and a plugin event id. The
 * constructor is private, so instances come only from the static factories, each of which sets the
 * result and, in some overloads, the reason. Every setter except `setSecondsSpent` returns `this`,
 * so calls can be chained after a factory.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

public class RunJobObjectActionResponse {

    private ACTION_RESULT result;
    // Whether to retry this action (doesn't mean one will happen but whether the action's included in the retry)
    private boolean canRetry = false;
    /**
     * Holds either the text passed in or the description that `Utils.getDescription` builds from a
     * throwable.
     */
    private String reason;
    private int secondsSpent;

    private boolean isRelatedToTargetRepository;

    private NotificationService.ID pluginEventId;

    /**
     * Each factory creates a new instance, so a caller can chain setters on it without affecting
     * other responses.
     */
    public static RunJobObjectActionResponse succeeded() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.OK);
    }

    public static RunJobObjectActionResponse skipped() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED);
    }

    public static RunJobObjectActionResponse skipped(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
    }

    public static RunJobObjectActionResponse skipped(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(throwable);
    }

    /**
     * `SKIP_RUN` is a different result from `SKIPPED`: `isOkOrSkipped` returns false for it.
     */
    public static RunJobObjectActionResponse skipRun() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIP_RUN);
    }

    public static RunJobObjectActionResponse failed() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED);
    }

    public static RunJobObjectActionResponse failed(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
    }

    public static RunJobObjectActionResponse failed(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
    }

    public static RunJobObjectActionResponse stopped() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.STOPPED);
    }

    /**
     * A waiting response always carries a reason, because the only waiting factory requires one.
     */
    public static RunJobObjectActionResponse waiting(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.WAITING).setReason(reason);
    }

    /**
     * Private, so every instance starts from a factory with a result already set.
     */
    private RunJobObjectActionResponse() {
    }

    /**
     * `equals` is called on the constant, so a null result gives false instead of throwing.
     */
    public boolean isOk() {
        return ACTION_RESULT.OK.equals(result);
    }

    public boolean isStopped() {
        return ACTION_RESULT.STOPPED.equals(result);
    }

    public boolean isFail() {
        return ACTION_RESULT.FAILED.equals(result);
    }

    /**
     * Only `OK` and `SKIPPED` count; `SKIP_RUN`, `WAITING`, `STOPPED` and `FAILED` give false.
     */
    public boolean isOkOrSkipped() {
        return isOk() || ACTION_RESULT.SKIPPED.equals(result);
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    public RunJobObjectActionResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean getCanRetry() {
        return canRetry;
    }

    public RunJobObjectActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunJobObjectActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * The throwable is turned into text at once, so only its description is kept, not the
     * throwable itself.
     */
    public RunJobObjectActionResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    /**
     * Returns void unlike the other setters, so it cannot be chained.
     */
    public void setSecondsSpent(int secondsSpent) {
        this.secondsSpent = secondsSpent;
    }

    public boolean isRelatedToTargetRepository() {
        return isRelatedToTargetRepository;
    }

    /**
     * Sets the flag that `isRelatedToTargetRepository` reads; it is false unless set here.
     */
    public RunJobObjectActionResponse setRelatedToTargetRepository(boolean relatedToTargetRepository) {
        isRelatedToTargetRepository = relatedToTargetRepository;
        return this;
    }

    public NotificationService.ID getPluginEventId() {
        return pluginEventId;
    }

    public RunJobObjectActionResponse setPluginEventId(NotificationService.ID pluginEventId) {
        this.pluginEventId = pluginEventId;
        return this;
    }
}
