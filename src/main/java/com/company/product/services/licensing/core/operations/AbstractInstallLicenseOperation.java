/*
 * Adds license-install helpers to the base licensing operation: reading the active product license
 * as the system user for a tenant, and saving the maintenance end date and license UUID into
 * user-data settings. Those settings are written only for the master tenant. Errors while writing
 * are alerted, not propagated.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.UserdataSettingsService;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractInstallLicenseOperation extends AbstractLicensingOperation {

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected UserdataSettingsService userdataSettingsService;

    @Autowired
    protected LoadStateOperation loadStateOperation;

    /**
     * Runs the lookup in a system run-as context for tenant tid, so it does not depend on the
     * caller's own permissions.
     */
    protected ProductLicense getProductLicense(final String tid) {
        return (ProductLicense) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Unchecked cast to the generic T. The outer cast to ProductLicense is what
                // actually constrains the type.
                return (T) licenseService.getActiveProductLicense();
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * The maintenance date is always written, even when it is null. The UUID is written only when
     * the state carries a license, so an earlier UUID is kept when there is none.
     */
    protected void persistLicenseInfo(LicensingState licensingState) {
        persistMaintenanceEndDate(licensingState.getMaintenanceEndDate());
        if (licensingState.getLicense() != null) {
            persistLicenseUuid(licensingState.getLicense().getUuid());
        }
    }

    protected void persistMaintenanceEndDate(@N Long maintenanceEndDate) {
        try {
            // stored only for the master tenant
            if (MultitenancyInfoService.isMasterTenant()) {
                // Null is stored as an empty string. For example, 1500 becomes "1500".
                String medStr = maintenanceEndDate == null ? "" : maintenanceEndDate.toString();
                userdataSettingsService.addSetting("med", medStr);
            }
        } catch (Throwable t) {
            // The error is alerted and swallowed, so a failed settings write does not abort the
            // install.
            alerter.error(t);
        }
    }

    protected void persistLicenseUuid(@N String licenseUuid) {
        try {
            // stored only for the master tenant
            if (MultitenancyInfoService.isMasterTenant()) {
                // Null becomes an empty string, so the stored setting is cleared rather than left
                // with its old value.
                String licenseUuidStr = licenseUuid == null ? "" : licenseUuid;
                userdataSettingsService.addSetting("licenseUuid", licenseUuidStr);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
