/*
 * Defines a persisted event, allowing warning or error severity, whose constructor fills a
 * localized title and description. The title uses the activity and VM names, and the description
 * also uses the reason.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm raised when a step of a job object, such as re-IP or agent installation, cannot
 * be carried out in the guest of a VM. It names the step, the VM and the reason.
 */
@EventObject(uuid = "A50D9FDE4C10483DA9F7596304DA72A6", id = "error111", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError111 extends AbstractEvent {

    // Arguments are passed to both keys in the same order: activity, VM, then reason for the
    // description only.
    public EventError111(String activityName, String vmName, String reason) {
        setL7Title("notification.error111.title", activityName, vmName);
        setL7Description("notification.error111.text", activityName, vmName, reason);
    }
}
