/*
 * Re-reads one EC2 instance from its account and brings its stored record up to date. The
 * instance's discovery item and region are read inside one gr.readAndReturn closure. A discovery
 * then runs for that region and instance id. The count and condition of the instances found decide
 * the outcome: none marks the record NOT_FOUND, one inaccessible instance marks it INACCESSIBLE,
 * more than one fails, and one accessible instance goes to the inherited updateInstance.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class RefreshInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

    public void run(RefreshInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            final Ec2Instance instance = gr.reattach(request.getEc2Instance());
            // The closure returns the pair through an unchecked cast to its generic T. getOne is
            // the discovery item and getTwo the region, and each is passed to gr.reattach again
            // after the closure.
            Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Ec2Instance instanceLocal = gr.reattach(instance);
                    return (T) new ImmutablePair(instanceLocal.getDiscoveryItem(), instanceLocal.getRegion());
                }
            });
            AwsDiscoveryItem di = gr.reattach(info.getOne());
            Region region = gr.reattach(info.getTwo());
            AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(di,
                    region.getUuid(), instance.getInstanceId(), DatetimeUtils.getCurrentDatetime(), alerter);
            // Each write closure calls gr.reattach on the instance again and only sets the update
            // time and the new condition. It does not touch the rest of the record.
            if (context.getEc2Instances().isEmpty()) {
                gr.write(() -> {
                    Ec2Instance instanceLocal = gr.reattach(instance);
                    instanceLocal
                            .setUpdated(DatetimeUtils.getCurrentDatetime())
                            .setCondition(Hierarchical.CONDITION.NOT_FOUND);
                });
            } else if (context.getEc2Instances().size() == 1 && context.getEc2Instances().get(0).getCondition() == Hierarchical.CONDITION.INACCESSIBLE) {
                gr.write(() -> {
                    Ec2Instance instanceLocal = gr.reattach(instance);
                    instanceLocal
                            .setUpdated(DatetimeUtils.getCurrentDatetime())
                            .setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                });
            } else if ((context.getEc2Instances().size() > 1)) {
                throw new FeatureNotSupportedException("EC2 instance not found: " + instance.getUuid());
            } else {
                // Exactly one instance was found and it is not INACCESSIBLE, so the discovered
                // context is handed to updateInstance together with the discovery item and the
                // region uuid.
                updateInstance(di, region.getUuid(), context);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
