/*
 * Identifies an object reported as created that the job removed itself, using the same hypervisor
 * type, job, object and parent fields as the creation report.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An object reported as created that the job removed itself.
 */
@Data
@Accessors(chain = true)
public class ReportObjectRemovedRequest {

    private CommonConstants.HvType hvType;
    private Identifiable job;
    private String integrationObjectType;
    private HasTypeId objectType;
    private String objectIdentifier;
    private HasTypeId parentType;
    private String parentIdentifier;
}
