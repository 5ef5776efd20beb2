/*
 * Platform event announcing one saved monitoring report, identified by its id and hypervisor type.
 * The constructor fixes both payload values and sets the title and description keys, and listeners
 * read the payload through the getters.
 */
package com.company.product.services.monitoring.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A monitoring report was saved.
 */
@EventObject(
        uuid = "0EF6CCAC2E2171BAA85704EEAF04B752",
        id = "monitoring.report.saved",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringReportSavedEvent extends AbstractEvent {

    // A boxed Long, so a null id is accepted and passed on to listeners unchanged.
    private final Long reportId;

    private final CommonConstants.HvType hvType;

    public MonitoringReportSavedEvent(Long reportId, CommonConstants.HvType hvType) {
        this.reportId = reportId;
        this.hvType = hvType;
        setL7Title("event.monitoring.report.saved.title");
        setL7Description("event.monitoring.report.saved.text");
    }

    public Long getReportId() {
        return reportId;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
