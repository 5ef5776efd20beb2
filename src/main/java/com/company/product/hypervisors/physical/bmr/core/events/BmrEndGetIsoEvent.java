/*
 * An event describing how an ISO retrieval ended. The constructor stores status, activity id,
 * host, user and reason, then chooses a localized title and description by status and hands them
 * to the base event. COMPLETED, FAILED and STOPPED are the only accepted statuses; anything else
 * throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Registers the event under a fixed uuid and id as a non-transient event allowing INFO, WARNING
 * and ERROR severity.
 */
@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528AB74",
        id = "physical.bmr.end.patch.image",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrEndGetIsoEvent extends AbstractEvent {

    private PhysicalConstants.OPERATION_STATUS status;


    private Long activityId;


    private String host;


    private String user;


    private String reason;

    // timespent is used only to build the description and is not stored; host and reason are
    // stored for their getters but go into none of the texts.
    public BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS status, Long activityId, String host, String user, String reason, String timespent) {

        this.status = status;
        this.activityId = activityId;
        this.host = host;
        this.user = user;
        this.reason = reason;


        String title;
        String description;

        // Every branch formats its text with the user and the time spent, so only the message keys
        // differ between statuses.
        switch (status) {
            case COMPLETED:
                title = Lang.get("physical.event.bmr.end.get.iso.completed.title");
                description = Lang.get("physical.event.bmr.end.get.iso.completed.text", user, timespent);
                break;
            case FAILED:
                title = Lang.get("physical.event.bmr.end.get.iso.failed.title");
                description = Lang.get("physical.event.bmr.end.get.iso.failed.text", user, timespent);
                break;
            case STOPPED:
                title = Lang.get("physical.event.bmr.end.get.iso.stopped.title");
                description = Lang.get("physical.event.bmr.end.get.iso.stopped.text", user, timespent);
                break;
            default:
                // A null status fails earlier, with NullPointerException from the switch itself.
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }

        setTitle(title);
        setDescription(description);

    }


    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
