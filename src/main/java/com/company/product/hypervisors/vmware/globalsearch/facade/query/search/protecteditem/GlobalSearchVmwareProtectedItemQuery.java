/*
 * Builds the SQL texts for the protected-items search category: one query for VMs and one for each
 * container kind. Each is produced by an inherited builder with the last argument true, and the
 * list comes back in a fixed order, VMs first and then the containers in CONTAINERS order.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Protected items search query: the VMs and the containers (vCenters, datacenters, clusters,
 * hosts, folders and resource pools) that a backup or replication job protects.
 */
public class GlobalSearchVmwareProtectedItemQuery implements GlobalSearchCategoryQuery {

    /**
     * The table and type of each kind of container.
     */
    private static final String[][] CONTAINERS = {
            {VmwareConstants.TABLE_VCHOST, ApiConstants.VMWARE_TYPE.VMWARE_VC.toString()},
            {VmwareConstants.TABLE_DC, ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString()},
            {VmwareConstants.TABLE_CLUSTER, ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString()},
            {VmwareConstants.TABLE_HOST, ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString()},
            {VmwareConstants.TABLE_FOLDER, ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString()},
            {VmwareConstants.TABLE_RPOOL, ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString()}
    };

    @Override
    public List<String> buildSqlQueries(String searchText) {
        List<String> queries = new ArrayList<>();
        // VMs use the VM-specific builder. The null argument and the trailing true are the same in
        // every call here, and the true is what sets this category apart from the unprotected one,
        // which passes false.
        queries.add(buildSqlQueryFindVmsByBackupOrReplicationJobs(VmwareConstants.TABLE_VM,
                ApiConstants.VMWARE_TYPE.VM.toString(), ApiConstants.HvType.VMWARE.toString(), searchText, null, true));
        // Each row pairs a table with its API type, so this loop adds six queries, for seven in
        // all.
        for (String[] container : CONTAINERS) {
            queries.add(buildSqlQueryFindItemsByBackupOrReplicationJobs(container[0], container[1],
                    ApiConstants.HvType.VMWARE.toString(), searchText, null, true));
        }
        return queries;
    }
}
