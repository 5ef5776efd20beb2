/*
 * Alarm raised by MonitoringService.resetAndGenerateEventError335, which first dismisses every
 * earlier 335 alarm. Its title and text are localized with the kind of item.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;

/**
 * More items of a kind were to be monitored than monitoring allows; none of them were added.
 */
@EventObject(uuid = "FA4604CA6CBB358D62B1F41F6EEC6201",
        id = "error335",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError335 extends AbstractMonitoringEvent {

    /**
     * The kind of items of which too many were to be monitored.
     */
    public enum NAME_TYPE {
        VMS,
        HOSTS,
        DATASTORES
    }

    private final NAME_TYPE nameType;

    public EventError335(NAME_TYPE nameType) {
        this.nameType = nameType;
        // The type's name in lower case selects the localized kind, so HOSTS reads
        // notification.error335.type.hosts; a null nameType throws NullPointerException here.
        String kind = Lang.get("notification.error335.type." + nameType.name().toLowerCase());
        // Title and description both receive the same localized kind as their argument.
        setL7Title("notification.error335.title", kind);
        setL7Description("notification.error335.text", kind);
    }

    public NAME_TYPE getNameType() {
        return nameType;
    }
}
