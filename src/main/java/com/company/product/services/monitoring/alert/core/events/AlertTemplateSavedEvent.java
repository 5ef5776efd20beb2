/*
 * Transient platform event that AlertTemplateService sends through the monitoring alerter, at info
 * level, after an integration saves an alert template. It records only the hypervisor type, not
 * which template was saved.
 */
package com.company.product.services.monitoring.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An alert template was saved.
 */
@EventObject(
        uuid = "4D12DA3642FBBA6359BE4847A6081EC1",
        id = "monitoring.alert.template.saved",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class AlertTemplateSavedEvent extends AbstractEvent {

    private final CommonConstants.HvType hvType;

    // Sets the localization keys for the title and description; the annotation's uuid and id
    // identify the event type.
    public AlertTemplateSavedEvent(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        setL7Title("event.monitoring.alert.template.saved.title");
        setL7Description("event.monitoring.alert.template.saved.text");
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
