/*
 * Maps licensing property classes to the AWS-specific properties and names EC2 instances as the
 * allocation unit; everything else comes from the shared licensing integration.
 */
package com.company.product.hypervisors.aws.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * AWS jobs and accounts are licensed by their own properties, and counted in EC2 instances.
 */
@Component
public class AwsLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        // Example: JOB_CAN_CREATE_FOR_HYPERVISOR gives JOB_CAN_CREATE_AWS, and any class other
        // than the two listed throws FeatureNotSupportedException naming that class.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.JOB_CAN_CREATE_AWS;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                return LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        // A fixed unit, the same for every call.
        return AllocationInfo.UNIT_TYPE.EC2_INSTANCES;
    }
}
