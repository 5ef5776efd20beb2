/*
 * Snapshot of the multitenancy state for the web pages, copied once when it is built from the
 * current TenantInfo and the enabled flag, and fixed after that.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.util.TenantInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * What the web pages are told about multitenancy: whether the mode is on and which tenant they show.
 */
@Getter
@ToString
public class MtInfo {

    private final boolean enabled;
    private final String tenantUuid;
    private final Long tenantId;
    private final String tenantName;
    private final boolean masterTenant;
    private final boolean remoteTenant;

    /**
     * A null tenant is allowed. The identifier, id and name then stay null and both the master and
     * the remote flag are false, while enabled is kept as given.
     */
    public MtInfo(TenantInfo currentTenant, boolean enabled) {
        this.enabled = enabled;
        this.tenantUuid = currentTenant == null ? null : currentTenant.getIdentifier();
        this.tenantId = currentTenant == null ? null : currentTenant.getTenantId();
        this.tenantName = currentTenant == null ? null : currentTenant.getName();
        this.masterTenant = currentTenant != null && currentTenant.isMasterTenant();
        this.remoteTenant = currentTenant != null && currentTenant.isRemoteTenant();
    }
}
