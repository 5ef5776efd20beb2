/*
 * Describes one object that a job made on a host, in the form handed over to record it for later
 * removal. Lombok supplies the getters and the chained setters, which return this.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An object that a job created on a host and that must be removed if the job does not remove
 * it. The linked fields name the volatile object this one belongs to.
 */
@Data
@Accessors(chain = true)
public class ReportObjectCreatedRequest {

    private CommonConstants.HvType hvType;
    private Identifiable job;
    /**
     * How the integration removes the object.
     */
    private String integrationObjectType;
    private HasTypeId objectType;
    private String objectIdentifier;
    private String objectName;
    private HasTypeId parentType;
    private String parentIdentifier;
    private VolatileObjectInfo objectInfo;
    /**
     * True to have the object removed at the next pass.
     */
    private boolean obsoleteImmediately;
    /**
     * These optional fields identify the volatile object this one belongs to; hasLinkedInfo checks
     * them together.
     */
    private HasTypeId linkedObjectType;
    private String linkedObjectIdentifier;
    private HasTypeId linkedParentType;
    private String linkedParentIdentifier;

    /**
     * True when the object is linked to another volatile object.
     */
    public boolean hasLinkedInfo() {
        // Both the type and the identifier must be set. The linked parent fields are not checked,
        // so a link may have no parent.
        return linkedObjectType != null && linkedObjectIdentifier != null;
    }
}
