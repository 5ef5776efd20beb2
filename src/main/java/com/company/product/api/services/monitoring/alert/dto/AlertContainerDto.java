/*
 * A record with chained setters whose fields are all wrapper types, so each one, including the
 * isMonitored flag, is null until set.
 */
package com.company.product.api.services.monitoring.alert.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A container (host, cluster, folder) that an alert template watches.
 */
@Data
@Accessors(chain = true)
public class AlertContainerDto {

    private Long id;

    private Long alertId;

    private String sourceVid;

    private Integer position;

    private Boolean isMonitored;
}
