/*
 * Asks every registered LicensingIntegration, found through the inherited integration locator, to
 * record its monitoring usage. Integrations that keep the interface default do nothing here.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.licensing.core.exception.UpdateUsageStateInfoException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Counts what monitoring uses against the license.
 */
@Component
public class CheckMonitoringForLicenseComplianceOperation extends AbstractLicensingOperation {

    /**
     * Records anew, for every hypervisor type, the machines and hosts monitoring uses, so they
     * count against the license's limits.
     */
    public void updateMonitoringUsage() throws UpdateUsageStateInfoException {
        try {
            IntegrationHolder<LicensingIntegration> integrations = integrationLocatorService.getIntegrations(LicensingIntegration.class);
            for (LicensingIntegration integration : integrations.getIntegrations()) {
                // Called in the order the holder returns the integrations. The first one that
                // throws ends the loop, so later hypervisor types are not updated in that call.
                integration.addMonitoringState();
            }
        } catch (Throwable t) {
            // Any failure, errors included, reaches the caller as UpdateUsageStateInfoException
            // with the cause kept.
            throw new UpdateUsageStateInfoException(t);
        }
    }
}
