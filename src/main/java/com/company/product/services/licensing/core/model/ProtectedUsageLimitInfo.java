/*
 * Carries one unit type's allocated count and new limit as a Lombok @Data bean with generated
 * accessors, equality and toString.
 */
package com.company.product.services.licensing.core.model;

import com.company.product.services.licensing.allocation.model.AllocationInfo;

import lombok.Data;

/**
 * Allocated usage and new limit for a unit type.
 */
@Data
public class ProtectedUsageLimitInfo {
    private Integer allocated;
    private Integer newLimit;
    private AllocationInfo.UNIT_TYPE unitType;

    /**
     * Stores all three values as given, without checks, so any may be null.
     */
    public ProtectedUsageLimitInfo(Integer allocated, Integer newLimit, AllocationInfo.UNIT_TYPE unitType) {
        this.allocated = allocated;
        this.newLimit = newLimit;
        this.unitType = unitType;
    }
}
