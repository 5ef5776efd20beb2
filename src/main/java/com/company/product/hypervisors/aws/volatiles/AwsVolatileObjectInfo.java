/*
 * Holder serialized as JSON into a volatile object's data, naming the discovery item and region
 * needed to reach the object. Setters chain, and toString adds the base class's text after its own
 * fields.
 */
package com.company.product.hypervisors.aws.volatiles;

import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Details kept for an AWS volatile object: the discovery item whose keys reach it and the region
 * it is in. They are stored as JSON in the volatile object's data and read back with gson by the
 * service integration, so renaming a field breaks reading data that is already stored.
 */
public class AwsVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Looked up with gr.get on removal; null makes removal give up with a warning.
     */
    private Long diId;
    private String region;

    public Long getDiId() {
        return diId;
    }

    public AwsVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public AwsVolatileObjectInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    @Override
    public String toString() {
        return "AwsVolatileObjectInfo{diId=" + diId + ", region=" + region + "} " + super.toString();
    }
}
