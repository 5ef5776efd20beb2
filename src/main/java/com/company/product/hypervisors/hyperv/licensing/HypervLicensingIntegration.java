/*
 * Tells the shared licensing handling which Hyper-V properties and allocation unit apply: job and
 * inventory creation checks map to their Hyper-V properties, and allocations are counted per VM.
 */
package com.company.product.hypervisors.hyperv.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Licensing of Hyper-V jobs and inventory; allocations are counted per VM.
 */
@Component("hypervLicensingIntegration")
public class HypervLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        // Only these two property classes are mapped; any other class fails with
        // FeatureNotSupportedException naming it, and no default is returned.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.JOB_CAN_CREATE_HYPER_V;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }
}
