/*
 * Platform event carrying the ids of deleted monitoring reports and the hypervisor type they
 * belong to. The constructor fixes the payload and sets the title and description keys, and
 * listeners read the payload through the two getters.
 */
package com.company.product.services.monitoring.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/**
 * Monitoring reports were deleted.
 */
@EventObject(
        uuid = "0C36A285E754F4123AA62A416AB099ED",
        id = "monitoring.report.deleted",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringReportDeletedEvent extends AbstractEvent {

    // Holds the caller's list itself, not a copy, so later changes to that list show through
    // getIdList.
    private final List<Long> idList;

    private final CommonConstants.HvType hvType;

    public MonitoringReportDeletedEvent(List<Long> idList, CommonConstants.HvType hvType) {
        this.idList = idList;
        this.hvType = hvType;
        setL7Title("event.monitoring.report.deleted.title");
        setL7Description("event.monitoring.report.deleted.text");
    }

    public List<Long> getIdList() {
        return idList;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
