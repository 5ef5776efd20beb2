/*
 * Same shape as the item chart request, but the range is kept as epoch milliseconds. The DateTime
 * setters convert their argument, so callers may pass either form.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the chart of one counter of a monitoring report over a period.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectReportChartDataRequest {

    /**
     * The monitoring report the chart is drawn for.
     */
    private String vid;

    private MonitoringCollectedData.COUNTER_TYPE counterType;

    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    private CommonConstants.HvType hvType;

    /**
     * Epoch milliseconds.
     */
    private Long fromDate;

    /**
     * Epoch milliseconds.
     */
    private Long toDate;

    /**
     * Each overload returns this, which keeps it in the chained style of the Lombok setters for
     * the other fields; Lombok generates no setter of its own once a method named setFromDate
     * exists.
     */
    public CollectReportChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public CollectReportChartDataRequest setFromDate(DateTime fromDate) {
        // A null DateTime clears the bound instead of failing; otherwise getMillis is stored, so a
        // DateTime one second after the epoch stores 1000.
        this.fromDate = fromDate == null ? null : fromDate.getMillis();
        return this;
    }

    public CollectReportChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    /**
     * Same conversion as for fromDate, null included.
     */
    public CollectReportChartDataRequest setToDate(DateTime toDate) {
        this.toDate = toDate == null ? null : toDate.getMillis();
        return this;
    }
}
