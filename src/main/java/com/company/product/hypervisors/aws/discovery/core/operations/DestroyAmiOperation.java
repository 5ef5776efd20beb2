/*
 * Destroys a replica AMI in EC2 through AmiService and then removes its row from the inventory.
 * The removal runs only if destruction returned without throwing, and any failure is rethrown
 * wrapped in AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deregisters the images of a replica AMI, deletes their snapshots and removes the AMI from the
 * inventory.
 */
@Component("AwsDestroyAmiOperation")
public class DestroyAmiOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private AmiService amiService;

    public void run(DestroyAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            final Ami ami = gr.reattach(request.getAmi());
            amiService.destroyAmi(ami);
            // Reattached again for the write closure rather than reusing the object from the EC2
            // step.
            gr.write(() -> amiService.remove(gr.reattach(ami), false));
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
