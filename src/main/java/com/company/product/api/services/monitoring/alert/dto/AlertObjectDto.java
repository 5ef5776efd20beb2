/*
 * Has the same id, alertId, sourceVid and position fields as AlertContainerDto, but with
 * parentContainerSourceVid in place of the monitoring flag.
 */
package com.company.product.api.services.monitoring.alert.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An object that an alert template watches, with the container it was picked from.
 */
@Data
@Accessors(chain = true)
public class AlertObjectDto {

    private Long id;

    private Long alertId;

    private String sourceVid;

    private Integer position;

    private String parentContainerSourceVid;
}
