/*
 * Starts or stops one stored EC2 instance through an EC2 client built for it. It then reads the
 * instance back from EC2 and stores the reported state and an update time. The state is stored
 * even when the start or stop did not finish, so the inventory shows what EC2 reports before the
 * failure is raised.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Instance;

/**
 * Starts or stops an EC2 instance and stores the state it reached.
 */
@Component("AwsChangeInstancePowerStateOperation")
public class ChangeInstancePowerStateOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Waits until the instance runs or is stopped; an instance that does not get there fails the
     * request.
     */
    public void run(ChangeVmPowerStateRequest request) throws AwsDiscoveryServiceException {
        try {
            Ec2Instance instance = gr.reattach((Ec2Instance) request.getVirtualMachine());
            AwsEc2Cloud cloud = AwsEc2Cloud.createAwsEc2Cloud(instance, gr, alerter, brandingResolver, volatileObjectService);

            boolean done = request.isPowerOn()
                    ? cloud.start(instance.getInstanceId(), false, false, null)
                    : cloud.stop(instance.getInstanceId());

            // Read after the change whatever its outcome, so the stored state is the one EC2
            // reports now, not the one requested.
            Instance awsInstance = cloud.getInstance(instance.getInstanceId());
            final Ec2Instance finalInstance = instance;
            gr.write(() -> {
                // Reattached again inside the write closure instead of reusing the instance loaded
                // above.
                Ec2Instance local = gr.reattach(finalInstance);
                local
                        .setState(Ec2Instance.STATE.getByValue(awsInstance.state().nameAsString()))
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(local);
            });

            // Checked only after the write, so a failed start or stop still leaves the current
            // state stored; the outer catch wraps this exception again.
            if (!done) {
                throw new AwsDiscoveryServiceException(Lang.get(request.isPowerOn()
                        ? "aws.services.inventory.instance.not.started" : "aws.services.inventory.instance.not.stopped", instance.getName()));
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
