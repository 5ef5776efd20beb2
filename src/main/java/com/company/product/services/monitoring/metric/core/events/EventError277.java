/*
 * Persistent, non-transient monitoring event with id error277, raised at error or warning
 * severity. Its localized title and description keys are filled with the monitored item's name,
 * while the id, type and vid come from AbstractMonitoringEvent.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

@EventObject(uuid = "50452538169111EBADC10242AC120002",
        id = "error277",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })

public class EventError277 extends AbstractMonitoringEvent {

    public EventError277(ItemMonitorable itemMonitorable, long rParam) {
        super(itemMonitorable);
        setL7Title("notification.error277.title", itemMonitorable.getName());
        setL7Description("notification.error277.text", itemMonitorable.getName());
    }

}
