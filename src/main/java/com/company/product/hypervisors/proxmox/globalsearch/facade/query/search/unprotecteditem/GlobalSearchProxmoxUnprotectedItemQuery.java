/*
 * Builds the SQL texts for the unprotected-item category of global search as a list of three
 * queries: Proxmox VMs, then clusters, then hosts. Each query is produced by a shared helper that
 * receives the table name, the item type label, the hypervisor label, the search text, a null
 * argument and false. VMs go through a VM-specific helper, while clusters and hosts share one item
 * helper.
 */
package com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * list of all to fetch UnProtectedItems
 */
public class GlobalSearchProxmoxUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The list order matches the argument order: VMs first, then clusters, then hosts.
        return CollectionUtils.arl( buildSqlQueryFindUnProtectedVms(searchText),
                buildSqlQueryFindUnProtectedCluster(searchText),
                buildSqlQueryFindUnProtectedHost(searchText));
    }

    private String buildSqlQueryFindUnProtectedVms(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("proxmox_VirtualMachines", ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString(),
                ApiConstants.HvType.PROXMOX.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedCluster(String searchText) {
        // Clusters and hosts differ only in table name and type label, so both use the same
        // generic item helper.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("proxmox_Clusters", ApiConstants.PROXMOX_TYPE.PROXMOX_CLUSTER.toString(),
                ApiConstants.HvType.PROXMOX.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedHost(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("proxmox_Hosts", ApiConstants.PROXMOX_TYPE.PROXMOX_HOST.toString(),
                ApiConstants.HvType.PROXMOX.toString(), searchText, null, false);
    }
}
