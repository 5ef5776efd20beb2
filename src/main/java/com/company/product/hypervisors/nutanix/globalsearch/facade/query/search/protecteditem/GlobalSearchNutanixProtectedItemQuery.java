/*
 * Builds, for global search, the two SQL queries that find the Nutanix VMs and Nutanix clusters a
 * backup or replication job protects, using the inherited query builders with the Nutanix VM or
 * cluster type and the Nutanix hypervisor type.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * The Nutanix VMs and clusters that a backup or replication job protects.
 */
public class GlobalSearchNutanixProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The trailing true is the only argument that differs from the unprotected-item category,
        // and searchText passes through unchanged.
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("nutanix_VirtualMachines", NutanixConstants.TYPE.NUTANIX_VM.toString(),
                        ApiConstants.HvType.NUTANIX.toString(), searchText, null, true),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("nutanix_Clusters", NutanixConstants.TYPE.NUTANIX_CLUSTER.toString(),
                        ApiConstants.HvType.NUTANIX.toString(), searchText, null, true));
    }
}
