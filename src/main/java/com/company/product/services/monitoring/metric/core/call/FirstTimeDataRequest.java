/*
 * Request with chained setters that names an item by vid, its hypervisor type for routing, and the
 * counter whose earliest collected value is wanted.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks when data of one counter of a monitored item was first collected.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FirstTimeDataRequest {

    private String vid;

    private CommonConstants.HvType hvType;

    private MonitoringCollectedData.COUNTER_TYPE counterType;
}
