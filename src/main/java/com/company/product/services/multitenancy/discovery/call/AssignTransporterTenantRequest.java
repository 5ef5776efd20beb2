/*
 * Input for assigning transporters to a tenant: the tenant, the transporters to give it and a list
 * of repository ids, all as plain fields with chained setters and no checks.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Assigns the master's transporters to a tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AssignTransporterTenantRequest {
    private Tenant tenant;
    private List<TransporterHostDto> transporters;
    private List<Long> unassignedRepositoryIDs;
}
