/*
 * Persistent, unique, dismissible critical event built by the free-space check when usable space
 * falls below the configured minimum. The same check dismisses alarms of this class once space is
 * sufficient again.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "80D6FCDBFA624E4299D50B1BA8F53C69",
        id = "error239",
        isTransient = false,
        unique = true,
        dismissible = true,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError239 extends AbstractEvent {

    public EventError239(String supportEmail, long limitBytes, long downLimitBytes) {
        setL7Title("notification.error239.title");
        // Both byte counts are rendered as readable sizes before being placed into the localized
        // text, after the support email.
        setL7Description("notification.error239.text", supportEmail,
                RenderingUtils.prettyBytes(limitBytes),
                RenderingUtils.prettyBytes(downLimitBytes));
    }
}
