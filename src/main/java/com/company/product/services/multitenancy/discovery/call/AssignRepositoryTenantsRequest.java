/*
 * Carries the tenant, the repositories it should have and a new-tenant flag, as plain data with
 * chained setters and no checks.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Assigns the master's repositories to a tenant, and unassigns those no longer given.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AssignRepositoryTenantsRequest {
    private Tenant tenant;
    private List<BackupRepositoryDto> repositories;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean newTenant;
}
