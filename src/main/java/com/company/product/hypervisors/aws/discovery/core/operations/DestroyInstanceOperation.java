/*
 * Terminates one stored EC2 instance and, only after termination succeeds, removes its volumes,
 * its network interfaces and then the instance itself from the inventory in one write closure. The
 * request chooses between two termination calls. One reports a reason on failure; the other hands
 * an unterminated instance to the volatile object cleanup and gives no reason. Either way a failed
 * termination throws and nothing is removed.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Terminates an EC2 instance and removes it, with its volumes and network interfaces, from the
 * inventory.
 */
@Component("AwsDestroyInstanceOperation")
public class DestroyInstanceOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    /**
     * The inventory is changed only once EC2 confirms the termination. When the request asks for
     * it, an instance that is not terminated is left to the volatile object cleanup.
     */
    public void run(DestroyInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            final Ec2Instance instance = gr.reattach(request.getEc2Instance());
            final String instanceId = instance.getInstanceId();
            final AwsEc2Cloud cloud = AwsEc2Cloud.createAwsEc2Cloud(instance, gr, alerter, brandingResolver, volatileObjectService);

            final boolean terminated;
            final String reason;
            if (request.isCreateVolatileObjectOnFailure()) {
                terminated = cloud.terminateAndCreateVolatileObjectOnFailure(instanceId, null, null, null);
                // This path yields no reason, so the failure message below carries null in its
                // place.
                reason = null;
            } else {
                AwsTerminationResult result = cloud.terminate(instanceId, null, null, null);
                terminated = result.isInstanceTerminated();
                reason = result.getInstanceNotTerminatedReason();
            }
            if (!terminated) {
                // Thrown before the write, so the rows stay when EC2 did not confirm termination;
                // the outer catch wraps this exception again.
                throw new AwsDiscoveryServiceException(Lang.get("aws.services.inventory.instance.not.terminated", instance.getName(), reason));
            }

            gr.write(() -> {
                Ec2Instance local = gr.reattach(instance);
                // Volumes and interfaces are removed before the instance, because a volume's
                // non-null instance column would otherwise point to a deleted row.
                gr.remove(volumeService.getByEc2Instance(local));
                gr.remove(networkInterfaceService.getByEc2Instance(local));
                gr.remove(local);
            });
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
