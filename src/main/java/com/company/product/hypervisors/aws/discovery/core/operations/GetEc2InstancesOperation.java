/*
 * Maps a virtual-machine search request to a query over stored Ec2Instance rows: the
 * identification method picks the column, the match option picks how the search string is
 * compared, and the result comes back sorted by name. Any failure, including an unsupported match
 * option, leaves as AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Searches the stored EC2 instances by name or by instance id.
 */
@Component("AwsGetEc2InstancesOperation")
public class GetEc2InstancesOperation extends AbstractAwsDiscoveryOperation {

    public List<Ec2Instance> run(GetVirtualMachinesRequest request) throws AwsDiscoveryServiceException {
        try {
            final String attribute;
            // Only NAME and ID select a column; any other identification method leaves attribute
            // null.
            switch (request.getIdentificationMethod()) {
                case NAME:
                    attribute = Ec2Instance.COLUMN_NAME;
                    break;
                case ID:
                    attribute = Ec2Instance.COLUMN_INSTANCE_ID;
                    break;
                default:
                    attribute = null;
                    break;
            }
            // An unsupported identification method yields an empty list rather than an error,
            // unlike an unsupported match option below.
            if (attribute == null) {
                return Collections.emptyList();
            }

            final String searchString = request.getSearchString();
            switch (request.getIdentificationMethodOptions()) {
                case EQUALS:
                    // EQUALS sorts with Restriction.NAME_ASC_CI; the other options use the
                    // name-sorted partial, prefix and suffix search calls.
                    return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, attribute, searchString);
                case CONTAINS:
                    return gr.searchByPartialSortedByName(Ec2Instance.class, attribute, searchString);
                case STARTS_WITH:
                    return gr.searchByStartingSortedByName(Ec2Instance.class, attribute, searchString);
                case ENDS_WITH:
                    return gr.searchByEndingSortedByName(Ec2Instance.class, attribute, searchString);
                default:
                    // This exception is thrown inside the try, so the catch below wraps it in
                    // AwsDiscoveryServiceException like any other failure.
                    throw new FeatureNotSupportedException("Unsupported option: " + request.getIdentificationMethodOptions());
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
