package com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v;

import org.springframework.stereotype.Component;

/**
 * Mapping for recoveries of physical machine backups to VMware VMs. The source disks and NICs come
 * from the savepoint, and the targets are VMware datastores and networks, so the VMware recovery
 * rules apply unchanged.
 */
@Component("PhysicalToVmwareRecoveryMappingResolver")
public class RecoveryMappingResolver extends com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver {
}
