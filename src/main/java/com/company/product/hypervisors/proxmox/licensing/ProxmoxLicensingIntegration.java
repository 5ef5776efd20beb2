/*
 * Maps the licensing framework's generic hypervisor property classes to Proxmox-specific license
 * properties. It also declares that Proxmox licenses are allocated per virtual machine, with the
 * shared behaviour coming from the abstract base class.
 */
package com.company.product.hypervisors.proxmox.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

@Component
public class ProxmoxLicensingIntegration extends AbstractSharedLicensingIntegration {
    
    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_PROXMOX;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX;
                break;
            default :
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }
    
}
