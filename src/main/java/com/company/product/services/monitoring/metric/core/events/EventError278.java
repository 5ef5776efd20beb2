/*
 * Persistent, non-transient monitoring event with id error278, raised at error or warning
 * severity. Its localized title uses the item's name, and its description adds the given reason,
 * while the id, type and vid come from AbstractMonitoringEvent.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

@EventObject(uuid = "504527F4169111EBADC10242AC120002",
        id = "error278",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })

public class EventError278 extends AbstractMonitoringEvent {

    public EventError278(ItemMonitorable itemMonitorable, long rParam, String reason) {
        super(itemMonitorable);
        setL7Title("notification.error278.title", itemMonitorable.getName());
        setL7Description("notification.error278.text", itemMonitorable.getName(), reason);
    }

}
