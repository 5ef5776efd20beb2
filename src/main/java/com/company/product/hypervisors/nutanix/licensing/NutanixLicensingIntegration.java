/*
 * Maps the generic hypervisor licensing property classes to their Nutanix properties and counts
 * allocations per VM; everything else comes from AbstractSharedLicensingIntegration.
 */
package com.company.product.hypervisors.nutanix.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Licensing of Nutanix AHV jobs and inventory; allocations are counted per VM.
 */
@Component("nutanixLicensingIntegration")
public class NutanixLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        // Only the job and inventory creation classes have Nutanix properties; any other class
        // throws FeatureNotSupportedException naming it.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.JOB_CAN_CREATE_NUTANIX;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NUTANIX;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }
}
