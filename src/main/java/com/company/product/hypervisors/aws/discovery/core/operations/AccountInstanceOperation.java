/*
 * Runs a discovery of one EC2 instance by id. When that yields exactly one instance in a normal
 * condition, the context is handed to updateInstance to be merged into the stored inventory. Any
 * other outcome is logged as a warning and answered with an empty response.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Records an EC2 instance made by the product (a recovered instance or a transporter) without
 * waiting for the next refresh of the account.
 */
@Component("AwsAccountInstanceOperation")
public class AccountInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

    /**
     * Discovers the instance in the region and stores it. The response holds no instance when EC2
     * does not know it, or when it could not be read.
     */
    public AccountInstanceResponse run(AccountInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            final AwsDiscoveryItem di = gr.reattach(request.getDi());
            final AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(di, request.getRegionUuid(),
                    request.getInstanceId(), DatetimeUtils.getCurrentDatetime(), alerter);

            // No instance, several instances, or one whose condition is not normal all count as
            // not accounted, and nothing is written in that case.
            if (context.getEc2Instances().size() != 1 || !context.getEc2Instances().get(0).getCondition().isNormal()) {
                alerter.l7warn("aws.services.discovery.instance.not.accounted", request.getInstanceId(), request.getRegionUuid());
                return new AccountInstanceResponse();
            }
            // The same region uuid is passed on, so updateInstance stores into the region that was
            // searched.
            return new AccountInstanceResponse().setEc2Instance(updateInstance(di, request.getRegionUuid(), context));
        } catch (Throwable t) {
            // Throwable is caught, so any failure, including one from updateInstance, reaches the
            // caller as the service exception.
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
