/*
 * Holds a single map of inventory nodes, which is null until set.
 */
package com.company.product.api.services.multitenancy.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The inventory assigned to a tenant: the inventory nodes by hypervisor type.
 */
@Data
@Accessors(chain = true)
public class TenantInventoryDto {

    /**
     * The list values are raw, so their element type is unchecked; the annotation only silences
     * that compiler warning.
     */
    @SuppressWarnings("rawtypes")
    private Map<String, List> nodes;
}
