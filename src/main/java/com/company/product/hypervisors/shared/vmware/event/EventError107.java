/*
 * Declares an alarm event type that the event framework finds by its annotation. Its constructor
 * only fills in localized title and description texts from message keys and arguments, and it
 * carries no job link.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An action in the guest of a VM (such as re-IP) was skipped because VMware Tools do not run
 * there properly. The description shows the Tools status and version status as the guest
 * reported them.
 */
@EventObject(
        uuid = "7AD8D3ADC3B64D3082ED0F30C7ED12B1",
        id = "error107",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError107 extends AbstractEvent {

    public EventError107(String actionName, String vmName, String toolsStatus, String toolsVersionStatus) {
        // The title takes the action and the VM name; the description repeats the VM name, then
        // both Tools statuses, in the order the text key expects.
        setL7Title("notification.error107.title", actionName, vmName);
        setL7Description("notification.error107.text", vmName, toolsStatus, toolsVersionStatus);
    }
}
