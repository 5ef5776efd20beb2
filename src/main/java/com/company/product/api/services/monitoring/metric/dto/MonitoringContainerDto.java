/*
 * An element of MonitoringDto.containers, identified by a nullable Long id and a string morId.
 */
package com.company.product.api.services.monitoring.metric.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A monitored container (host) with its managed object reference.
 */
@Data
@Accessors(chain = true)
public class MonitoringContainerDto {

    private Long id;

    private String name;

    private String morId;
}
