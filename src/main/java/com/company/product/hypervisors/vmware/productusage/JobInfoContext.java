/*
 * Holds the ESXi host UUIDs already counted for backup and for replication sockets, so that
 * repeated updateJobInfo calls add each host's sockets once per job type.
 */
package com.company.product.hypervisors.vmware.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class JobInfoContext implements ProductUsageContext {
    Set<String> countedVmwareBackup = new HashSet<>();
    Set<String> countedVmwareReplication = new HashSet<>();
}
