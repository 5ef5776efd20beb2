/*
 * Request with chained setters that names the item by vid, the counter, the date filter and an
 * explicit from/to range. The hypervisor type picks the integration that MonitoringService routes
 * it to.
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
 * Asks for the chart of one counter of a monitored item over a period.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectChartDataRequest {

    private String vid;

    private MonitoringCollectedData.COUNTER_TYPE counterType;

    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    /**
     * Must name a type with a registered integration, or MonitoringService fails with an
     * unsupported-feature cause.
     */
    private CommonConstants.HvType hvType;

    private DateTime fromDate;

    private DateTime toDate;
}
