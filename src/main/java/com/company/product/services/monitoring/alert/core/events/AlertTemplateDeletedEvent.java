/*
 * Transient platform event naming the deleted alert templates by id together with their hypervisor
 * type. Its title and description are localization keys set in the constructor.
 */
package com.company.product.services.monitoring.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/**
 * Alert templates were deleted.
 */
@EventObject(
        uuid = "573B30BAA8E3D17C20057627959BF81C",
        id = "monitoring.alert.template.deleted",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class AlertTemplateDeletedEvent extends AbstractEvent {

    // Stored and returned as the same reference, so later changes made by the list's owner show
    // through the event.
    private final List<Long> idList;

    // The hypervisor type the deleted templates belong to.
    private final CommonConstants.HvType hvType;

    public AlertTemplateDeletedEvent(List<Long> idList, CommonConstants.HvType hvType) {
        this.idList = idList;
        this.hvType = hvType;
        setL7Title("event.monitoring.alert.template.deleted.title");
        setL7Description("event.monitoring.alert.template.deleted.text");
    }

    public List<Long> getIdList() {
        return idList;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
