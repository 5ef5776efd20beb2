/*
 * Discovers one AMI by id in a region and records it under a replica uuid. Discovery runs outside
 * the write closure; only the lookup by replica uuid and the save run inside it. When no AMI is
 * stored for the replica uuid, the discovered one is saved as new, tied to the region with an
 * empty savepoint list. Otherwise the stored row keeps its region, replica link and savepoints and
 * takes the discovered fields. Every failure, including a missing region, is rethrown wrapped in
 * AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records the AMI a replication made: the replica AMI of the replica uuid is created, or made to
 * show this newest image.
 */
@Component("AwsAccountAmiOperation")
public class AccountAmiOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private AmiService amiService;

    @Autowired
    private RegionService regionService;

    /**
     * The response holds no AMI when EC2 does not know the image.
     */
    public AccountAmiResponse run(final AccountAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            final AwsDiscoveryItem di = gr.reattach(request.getDi());
            // The EC2 lookup happens before any write, so nothing is stored when discovery fails
            // or finds nothing.
            final Ami discovered = DiscoveryUtils.discoverImage(di, request.getRegionUuid(), request.getAmiId(), DatetimeUtils.getCurrentDatetime());
            if (discovered == null) {
                // An unknown image only produces a warning; the caller gets an empty response, not
                // an error.
                alerter.l7warn("aws.services.discovery.ami.not.accounted", request.getAmiId(), request.getRegionUuid());
                return new AccountAmiResponse();
            }

            Ami ami = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Matching is by replica uuid, not AMI id, so a newer image for the same
                    // replica overwrites the stored AMI's fields.
                    Ami stored = amiService.getByReplicaUuid(request.getReplicaUuid());
                    if (stored == null) {
                        Region region = regionService.get(gr.reattach(di), request.getRegionUuid());
                        if (region == null) {
                            // Thrown inside the closure before any save and wrapped again by the
                            // outer catch.
                            throw new FeatureNotSupportedException("Region not found: " + request.getRegionUuid());
                        }
                        // A new AMI starts with an empty list of savepoints instead of a null one.
                        discovered
                                .setReplicaUuid(request.getReplicaUuid())
                                .setRegion(region)
                                .setSavepoints(new ArrayList<>());
                        return (T) gr.save(discovered);
                    }
                    // Only the fields listed here change; even the uuid is taken from the
                    // discovered image, while region, replica uuid and savepoints stay as stored.
                    stored
                            .setUuid(discovered.getUuid())
                            .setAmiId(discovered.getAmiId())
                            .setName(discovered.getName())
                            .setVirtualizationType(discovered.getVirtualizationType())
                            .setOriginInstanceId(discovered.getOriginInstanceId())
                            .setUpdated(discovered.getUpdated())
                            .setSize(discovered.getSize())
                            .setCondition(discovered.getCondition());
                    return (T) gr.save(stored);
                }
            });
            return new AccountAmiResponse().setAmi(ami);
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions reach the caller as the service
            // exception.
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
