/*
 * Supplies the AWS wording keys for job events: it looks up the job's source object and hands
 * fixed keys to the shared describe of the base class, varying only the source-object key.
 */
package com.company.product.hypervisors.aws.event;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Picks the wording of AWS job events: an EC2 instance, or a replica AMI when the source is one,
 * with EBS volumes and snapshots in a region.
 */
@Service
public class AwsEventRenderingIntegration extends AbstractEventRenderingIntegration {
    @Autowired
    protected GenericResolver gr;

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        Identifiable object = (Identifiable) InventoryUtils.get(gr, sourceVid);
        // Anything other than an AMI, including a null lookup result, is worded as an EC2
        // instance, since instanceof is false for null.
        String keySourceObject = object instanceof Ami ? "common.ami" : "common.ec2_instance";

        // The remaining keys after the source key are the same for every event.
        return describe(activity, "aws", keySourceObject, "common.ec2_instance", "common.ebs_volume",
                "common.ebs_snapshot", "common.storage", "common.region");
    }
}
