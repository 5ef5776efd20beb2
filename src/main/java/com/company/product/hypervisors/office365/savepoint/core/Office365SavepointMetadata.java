/*
 * Savepoint metadata for Office 365 savepoints, created per savepoint by the processing
 * integration, whose only behavior is reporting the OFFICE365 hypervisor type.
 */
package com.company.product.hypervisors.office365.savepoint.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class Office365SavepointMetadata implements SavepointMetadata {

    public Office365SavepointMetadata(Savepoint sp) {
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }
}
