package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import org.springframework.stereotype.Component;

/**
 * Mapping for replications: disks, NICs and the configuration go where the job object's mappings
 * and target folder say; there is no default target network.
 */
@Component("HypervReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver {
}
