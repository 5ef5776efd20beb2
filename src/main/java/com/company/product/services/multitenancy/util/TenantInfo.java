/*
 * Plain holder for a tenant's name, identifier, id, enabled flag and remote flag. It can be built
 * from a Tenant entity, copied from another TenantInfo (optionally with a different enabled value)
 * or created for the master tenant. Lombok supplies the getters and setters, except that isEnabled
 * is written by hand.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;

public class TenantInfo {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String identifier;

    @Getter
    @Setter
    private Long tenantId;

    @Setter
    private boolean enabled;

    @Getter
    @Setter
    private boolean remoteTenant;

    public static TenantInfo createMasterTenant(boolean enabled) {
        // The master tenant gets the fixed identifier "0", which isMasterTenant later hands to
        // MultitenancyInfoService, and is created as non-remote.
        return new TenantInfo("MASTER_TENANT", MultitenancyConstants.MASTER_TENANT_ID, "0", enabled, false);
    }

    /**
     * enabled arrives as a boxed Boolean and is unboxed into the primitive field, so passing null
     * throws NullPointerException.
     */
    public TenantInfo(String name, Long id, String identifier, Boolean enabled, boolean remoteTenant) {
        this.name = name;
        this.identifier = identifier;
        this.tenantId = id;
        this.enabled = enabled;
        this.remoteTenant = remoteTenant;
    }

    public TenantInfo(TenantInfo tenant) {
        name = tenant.getName();
        identifier = tenant.getIdentifier();
        tenantId = tenant.getTenantId();
        enabled = tenant.isEnabled();
        remoteTenant = tenant.isRemoteTenant();
    }

    public TenantInfo(Tenant tenant) {
        name = tenant.getName();
        // The tenant's UUID becomes the identifier.
        identifier = tenant.getUuid();
        tenantId = tenant.getId();
        // A tenant without StateInfo counts as disabled; when StateInfo is present, its enabled
        // value is unboxed and so must not be null.
        enabled = tenant.getStateInfo() != null ? tenant.getStateInfo().getEnabled() : false;
        remoteTenant = tenant.isRemoteTenant();
    }

    public TenantInfo(TenantInfo tenant, boolean enabledOverride) {
        name = tenant.getName();
        identifier = tenant.getIdentifier();
        tenantId = tenant.getTenantId();
        enabled = enabledOverride;
        remoteTenant = tenant.isRemoteTenant();
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * The result depends only on identifier, not on tenantId.
     */
    public boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant(identifier);
    }
}
