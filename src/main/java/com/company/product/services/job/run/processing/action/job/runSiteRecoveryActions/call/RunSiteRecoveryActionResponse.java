/*
 * Describes how a whole site recovery action ended and what the run does next. Instances come only
 * from the static factories, so the result is fixed at creation; reason and event can be added
 * afterwards through chained setters. A jump is not a result of its own but a SUCCEEDED response
 * that also carries the uuid of the action to continue with.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.utils.Utils;

/**
 * The result of running one site recovery action. Besides succeeded, failed, stopped and skipped,
 * an action may end the whole site recovery (successfully or not) or send the run on to another
 * action, which counts as a success of this action.
 */
public class RunSiteRecoveryActionResponse {

    public enum RESULT {
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED,
        SITE_RECOVERY_FINISHED,
        SITE_RECOVERY_FAILED
    }

    /**
     * One failed item of an action: the item's name and why it failed, and who stopped it when a
     * user did.
     */
    public static class Verdict {
        private final String name;
        private final String reason;
        /**
         * Not set by the constructor, so it is null unless setStoppedBy is called; toString leaves
         * it out.
         */
        private String stoppedBy;

        public Verdict(String name, String reason) {
            this.name = name;
            this.reason = reason;
        }

        public String getName() {
            return name;
        }

        public String getReason() {
            return reason;
        }

        public String getStoppedBy() {
            return stoppedBy;
        }

        public Verdict setStoppedBy(String stoppedBy) {
            this.stoppedBy = stoppedBy;
            return this;
        }

        @Override
        public String toString() {
            // Joins name and reason with a colon, e.g. "vm1: timeout" for a verdict built with
            // those two values.
            return name + ": " + reason;
        }
    }

    private RESULT result;
    private String reason;
    /**
     * Set only by jumpToSpecificAction; it is non-null exactly when the response is a jump.
     */
    private String specificActionUuid;
    private BasicEvent event;

    public static RunSiteRecoveryActionResponse succeeded() {
        return new RunSiteRecoveryActionResponse(RESULT.SUCCEEDED);
    }

    public static RunSiteRecoveryActionResponse skipped() {
        return new RunSiteRecoveryActionResponse(RESULT.SKIPPED);
    }

    public static RunSiteRecoveryActionResponse stopped() {
        return new RunSiteRecoveryActionResponse(RESULT.STOPPED);
    }

    public static RunSiteRecoveryActionResponse failed() {
        return new RunSiteRecoveryActionResponse(RESULT.FAILED);
    }

    public static RunSiteRecoveryActionResponse failed(String reason) {
        return new RunSiteRecoveryActionResponse(RESULT.FAILED).setReason(reason);
    }

    public static RunSiteRecoveryActionResponse failed(Throwable t) {
        // The reason is the text Utils.getDescription gives for the throwable; the throwable
        // itself is not kept.
        return new RunSiteRecoveryActionResponse(RESULT.FAILED).setReason(Utils.getDescription(t));
    }

    /**
     * The action ends the whole site recovery as failed.
     */
    public static RunSiteRecoveryActionResponse failedSiteRecovery() {
        // No reason is set here; callers add one with setReason, as AbstractRunSiteRecoveryAction
        // does.
        return new RunSiteRecoveryActionResponse(RESULT.SITE_RECOVERY_FAILED);
    }

    /**
     * The action ends the whole site recovery as succeeded; later actions do not run.
     */
    public static RunSiteRecoveryActionResponse finishedSiteRecovery() {
        return new RunSiteRecoveryActionResponse(RESULT.SITE_RECOVERY_FINISHED);
    }

    /**
     * The action succeeded and the run goes on with the action of the given uuid.
     */
    public static RunSiteRecoveryActionResponse jumpToSpecificAction(String actionUuid) {
        // Both isSucceeded and isJumpToSpecificAction return true for this response, so a caller
        // that checks isSucceeded before isJumpToSpecificAction treats it as a plain success. A
        // null uuid gives a response that behaves exactly like succeeded().
        RunSiteRecoveryActionResponse response = new RunSiteRecoveryActionResponse(RESULT.SUCCEEDED);
        response.specificActionUuid = actionUuid;
        return response;
    }

    private RunSiteRecoveryActionResponse(RESULT result) {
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

    public boolean isSiteRecoveryFinished() {
        return RESULT.SITE_RECOVERY_FINISHED == result;
    }

    public boolean isSiteRecoveryFailed() {
        return RESULT.SITE_RECOVERY_FAILED == result;
    }

    public boolean isJumpToSpecificAction() {
        // Independent of the result field: only the uuid decides, and only jumpToSpecificAction
        // sets it.
        return specificActionUuid != null;
    }

    public String getSpecificActionUuid() {
        return specificActionUuid;
    }

    public String getReason() {
        return reason;
    }

    public RunSiteRecoveryActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * An event that tells why the action failed; it is raised with the failure.
     */
    public BasicEvent getEvent() {
        return event;
    }

    public RunSiteRecoveryActionResponse setEvent(BasicEvent event) {
        this.event = event;
        return this;
    }
}
