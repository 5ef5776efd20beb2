/*
 * An event describing how a bootable-media creation on a host ended. The constructor stores the
 * status, host, activity id, user and reason, then chooses a localized title and description by
 * status and passes them to the base event through setTitle and setDescription. Only COMPLETED,
 * FAILED and STOPPED are accepted; any other status throws, so callers must pass one of those
 * three.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Registers the event under a fixed uuid and id as a non-transient event that may carry INFO,
 * WARNING or ERROR severity.
 */
@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528AB64",
        id = "physical.bmr.end.create.bootable.media",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrEndCreateBootableMediaEvent extends AbstractEvent {

    private String host;

    private Long activityId;

    private PhysicalConstants.OPERATION_STATUS status;

    private String user;

    private String reason;


    // timespent only feeds the description text and is not kept; reason is stored for getReason
    // but appears in none of the texts.
    public BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS status, String host, Long activityId, String user, String reason, String timespent) {

        this.status = status;

        this.host = host;

        this.activityId = activityId;

        this.user = user;

        this.reason = reason;


        String title;
        String description;

        // A null status makes the enum switch throw NullPointerException before any text is
        // chosen.
        switch (status) {
            case COMPLETED:
                title = Lang.get("physical.event.bmr.end.create.bootable.media.completed.title");
                description = Lang.get("physical.event.bmr.end.create.bootable.media.completed.text", host, timespent);
                break;
            case FAILED:
                title = Lang.get("physical.event.bmr.end.create.bootable.media.failed.title");
                description = Lang.get("physical.event.bmr.end.create.bootable.media.failed.text", host, timespent);
                break;
            // The stopped message names the user who stopped the operation, while the completed
            // and failed messages name the host.
            case STOPPED:
                title = Lang.get("physical.event.bmr.end.create.bootable.media.stopped.title");
                description = Lang.get("physical.event.bmr.end.create.bootable.media.stopped.text", user, timespent);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }

        setTitle(title);
        setDescription(description);

    }

    public String getHost() {
        return host;
    }

    public Long getActivityId() {
        return activityId;
    }

    // The activity id is the only field that can be changed after construction.
    public void setActivityId(Long activityId) {

        this.activityId = activityId;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {

        return status;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
