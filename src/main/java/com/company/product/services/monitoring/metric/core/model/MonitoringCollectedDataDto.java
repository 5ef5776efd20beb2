/*
 * One collected value of an item's counter, with its data point type and collection time. Lombok
 * gives it a no-argument constructor and an all-argument constructor whose parameters follow the
 * field order below.
 */
package com.company.product.services.monitoring.metric.core.model;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One value collected for a counter of a monitored item.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class MonitoringCollectedDataDto {

    private String vid;

    private MonitoringCollectedData.DATA_POINT_TYPE dataPointType;

    private MonitoringCollectedData.COUNTER_TYPE counterType;

    /**
     * Boxed, so a missing value can be null.
     */
    private Double value;

    private DateTime collectedDate;
}
