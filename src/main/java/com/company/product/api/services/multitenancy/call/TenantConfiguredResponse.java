/*
 * Holds two flags, with a no-args constructor and an all-args constructor whose arguments follow
 * field order: configured first, then remoteTenant.
 */
package com.company.product.api.services.multitenancy.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a tenant is configured, and whether it is a remote tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantConfiguredResponse {

    private boolean configured;

    private boolean remoteTenant;
}
