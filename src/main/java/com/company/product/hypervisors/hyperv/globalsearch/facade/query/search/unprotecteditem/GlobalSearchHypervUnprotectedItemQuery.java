/*
 * Builds the global search SQL for Hyper-V items that no backup or replication job protects. It is
 * the same three-statement layout as the protected query, one statement each for VMs, clusters and
 * hosts.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * The Hyper-V VMs, clusters and hosts that no backup or replication job protects.
 */
public class GlobalSearchHypervUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // Identical arguments to the protected query except the trailing false, which asks the
        // shared builders for items not used by any job. Keep both classes in step when the tables
        // or type names change.
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("hyperv_VirtualMachines", ApiConstants.HYPERV_TYPE.HYPERV_VM.toString(),
                        ApiConstants.HvType.HYPERV.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("hyperv_Clusters", ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(),
                        ApiConstants.HvType.HYPERV.toString(), searchText, null, false),
                buildSqlQueryFindItemsByBackupOrReplicationJobs("hyperv_Hosts", ApiConstants.HYPERV_TYPE.HYPERV_HOST.toString(),
                        ApiConstants.HvType.HYPERV.toString(), searchText, null, false));
    }
}
