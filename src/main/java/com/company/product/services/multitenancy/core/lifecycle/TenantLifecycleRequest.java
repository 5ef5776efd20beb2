/*
 * Carries the tenant id, name, state-change reason and license allocation info to each lifecycle
 * call and offers no setters. The is* predicates compare the reason with fixed constants, and the
 * master and normal checks ask MultitenancyInfoService again on each call rather than storing the
 * answer.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

public class TenantLifecycleRequest {

    private String tid;
    private String name;
    private STATE_CHANGE_REASON reason;
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * licenseAllocationInfo may be null, as removal requests pass null.
     */
    public TenantLifecycleRequest(String tid,
                                  String name,
                                  STATE_CHANGE_REASON reason,
                                  LicenseAllocationInfo licenseAllocationInfo) {
        this.tid = tid;
        this.name = name;
        this.reason = reason;
        this.licenseAllocationInfo = licenseAllocationInfo;
    }

    public LicenseAllocationInfo getLicenseAllocationInfo() {
        return licenseAllocationInfo;
    }

    public String getName() {
        return name;
    }

    public String getTid() {
        return tid;
    }

    public STATE_CHANGE_REASON getReason() {
        return reason;
    }

    public boolean isStartup() {
        // The constant is on the left, so a null reason yields false rather than an exception.
        return STATE_CHANGE_REASON.STARTUP.equals(reason);
    }

    public boolean isImport() {
        return STATE_CHANGE_REASON.IMPORT.equals(reason);
    }

    public boolean isSwitch() {
        return STATE_CHANGE_REASON.SWITCH.equals(reason);
    }

    public boolean isMaintenanceMode() {
        return STATE_CHANGE_REASON.MAINTENANCE.equals(reason);
    }

    public boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    public boolean isNormalTenant() {
        // With multitenancy mode off, every tenant counts as normal, including the master tenant
        // id.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return !isMasterTenant();
        }

        return true;
    }
}
