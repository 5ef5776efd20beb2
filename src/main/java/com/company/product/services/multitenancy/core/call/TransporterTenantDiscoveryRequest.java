/*
 * Mutable request, filled through chained setters, that names a tenant, the master transporter
 * vids to assign to it, and a list of repository ids held as Long values rather than vids.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Assigns the master's transporters of one type to a local tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TransporterTenantDiscoveryRequest {
    private String tenantUuid;
    /**
     * The master's vids of the transporters to assign.
     */
    private List<String> transMasterVid;
    private List<Long> unassignedRepositoryIDs;
}
