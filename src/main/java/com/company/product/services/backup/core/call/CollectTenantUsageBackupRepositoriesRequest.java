/*
 * Both values are set once through the constructor and read through getters. There are no setters,
 * so a request cannot change after it is built.
 */
package com.company.product.services.backup.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Asks for the repository space a tenant uses. The usage of an enabled tenant is read in the
 * tenant's own context.
 */
@AllArgsConstructor
@Getter
public class CollectTenantUsageBackupRepositoriesRequest {
    private String tenantUuid;
    private boolean tenantEnabled;
}
