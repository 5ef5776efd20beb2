/*
 * Event MonitoringService raises at info level after an integration has saved what is monitored.
 * It carries the hypervisor type of that save.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * What is monitored was changed.
 */
@EventObject(
        uuid = "E356FF87BCB039A5B3FBE4824628149D",
        id = "monitoring.modified",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringModifiedEvent extends AbstractEvent {

    private final CommonConstants.HvType hvType;

    public MonitoringModifiedEvent(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        // Title and text are fixed localization keys with no arguments; the type is carried only
        // by the hvType field.
        setL7Title("event.monitoring.modified.title");
        setL7Description("event.monitoring.modified.text");
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
