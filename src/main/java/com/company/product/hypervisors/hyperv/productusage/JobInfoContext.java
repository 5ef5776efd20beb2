/*
 * Holds host UUIDs already counted for backup and replication sockets, carried between
 * updateJobInfo calls; Lombok generates accessors.
 */
package com.company.product.hypervisors.hyperv.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JobInfoContext implements ProductUsageContext {
    Set<String> countedHyperVBackup = new HashSet<>();
    Set<String> countedHyperVReplication = new HashSet<>();
}
