/*
 * Returned by getTenantForEdit and carried by SaveTenantInfoRequest: the tenant with its
 * inventory, users, transporters and repositories, plus the edit lock uuid. The assigned items are
 * held as arrays and are null when never set.
 */
package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant with what is assigned to it: inventory, users, transporters and repositories.
 */
@Data
@Accessors(chain = true)
public class TenantInfoDto {

    private TenantDto tenant;

    private TenantInventoryDto tenantInventory;

    private UserDto[] users;

    private TransporterHostDto[] transporters;

    private BackupRepositoryDto[] repositories;

    /**
     * Runtime uuids of the proxy transporters in the tenant.
     */
    private List<String> proxyUuidtransporters;

    /**
     * Uuid of the exclusive lock taken for editing.
     */
    private String lockUuid;
}
