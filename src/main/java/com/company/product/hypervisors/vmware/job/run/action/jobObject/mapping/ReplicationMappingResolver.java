package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import org.springframework.stereotype.Component;

/**
 * Mapping for replications: disks, NICs and the configuration go where the job object's mappings
 * and target datastore say; there is no default target network.
 */
@Component("VmwareReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver {
}
