/*
 * Carries host UUIDs already counted for backup and replication sockets between job updates, so
 * each host's sockets count once.
 */
package com.company.product.hypervisors.proxmox.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JobInfoContext implements ProductUsageContext {
    Set<String> countedProxmoxBackup = new HashSet<>();
    Set<String> countedProxmoxReplication = new HashSet<>();
}
