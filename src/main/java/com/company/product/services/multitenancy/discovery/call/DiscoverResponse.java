/*
 * Result of discovering a tenant: an outcome code with an optional free-text reason. Extra fields
 * hold the space a LOW_SPACE outcome needs and whether an OK outcome hit assignment problems.
 */
package com.company.product.services.multitenancy.discovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of discovering (creating or updating) a tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DiscoverResponse {

    public enum TENANT_DISCOVER_RESULT {
        OK,
        NO_TENANT_DATA,
        LOW_SPACE,
        CANNOT_CREATE_DB,
        ASSIGNED_ERROR,
        LOW_LICENSES,
        OTHER_ERROR
    }

    private TENANT_DISCOVER_RESULT result;
    private String reason;
    /**
     * The free space that the tenant database needs, with LOW_SPACE.
     */
    private Long requiredSpace;
    /**
     * With OK: some items could not be assigned, and alarms tell which.
     */
    private boolean hasProblemAssigning;
}
