package com.company.product.api.services.monitoring.common.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Inventory node of a monitored object.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MonitoringNodeDto extends InventoryNodeImpl {
}
