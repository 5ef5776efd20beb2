/*
 * Refreshes only the power state of one stored EC2 instance. run builds an AwsEc2Cloud for the
 * instance and asks it for the live instance by id. It maps the reported state name onto
 * Ec2Instance.STATE through getByValue, stamps the update time and saves the record. Any failure
 * is wrapped in AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Instance;

@Component
public class RefreshInstancePowerStateOperation extends AbstractAwsEc2InstanceRefreshOperation {

    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private VolatileObjectService volatileObjectService;

    public void run(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
        try {
            // The parameter is replaced by the result of gr.reattach. From here on, that object is
            // the one read, updated and passed to gr.save.
            ec2Instance = gr.reattach(ec2Instance);
            AwsEc2Cloud awsEc2Cloud = AwsEc2Cloud.createAwsEc2Cloud(ec2Instance, gr, alerter, brandingResolver, volatileObjectService);
            Instance instance = awsEc2Cloud.getInstance(ec2Instance.getInstanceId());
            ec2Instance
                    .setState(Ec2Instance.STATE.getByValue(instance.state().nameAsString()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(ec2Instance);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
