/*
 * Produces the SQL strings for the protected-items category of global search: one for Proxmox VMs,
 * one for clusters and one for hosts, in that order. The VM query uses the VM-specific builder.
 * Clusters and hosts share the general item builder. All three pass their table name, Proxmox item
 * type and hypervisor type along with the same search text and trailing arguments.
 */
package com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Protected items search query
 */
public class GlobalSearchProxmoxProtectedItemQuery implements GlobalSearchCategoryQuery {
    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The list order is fixed as VMs, clusters, hosts, one query per item kind.
        return CollectionUtils.arl(
                buildSqlQueryFindProtectedVms(searchText),
                buildSqlQueryFindProtectedCluster(searchText),
                buildSqlQueryFindProtectedHost(searchText)
        );
    }

    private String buildSqlQueryFindProtectedVms(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "proxmox_VirtualMachines",
                ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString(),
                ApiConstants.HvType.PROXMOX.toString(),
                searchText,
                null,
                true
        );
    }

    private String buildSqlQueryFindProtectedCluster(String searchText) {
        // Clusters and hosts go through the general item builder rather than the VM one, keeping
        // the same trailing arguments as the VM query.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
                "proxmox_Clusters",
                ApiConstants.PROXMOX_TYPE.PROXMOX_CLUSTER.toString(),
                ApiConstants.HvType.PROXMOX.toString(),
                searchText,
                null,
                true
        );
    }

    private String buildSqlQueryFindProtectedHost(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
                "proxmox_Hosts",
                ApiConstants.PROXMOX_TYPE.PROXMOX_HOST.toString(),
                ApiConstants.HvType.PROXMOX.toString(),
                searchText,
                null,
                true
        );
    }
}
