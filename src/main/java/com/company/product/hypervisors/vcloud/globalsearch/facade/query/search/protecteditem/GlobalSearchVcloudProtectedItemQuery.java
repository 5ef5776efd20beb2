/*
 * Builds the search SQL for items that jobs protect. It returns two statements, the vcloud_Vapps
 * one first and then the vcloud_VirtualMachines one. Each is tagged with its VCLOUD_TYPE and the
 * VCLOUD hypervisor type.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * The vCloud vApps and VMs that a backup or replication job protects.
 */
public class GlobalSearchVcloudProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The final true is the only difference from the unprotected query, which passes false.
        // The fifth argument is null in both.
        return CollectionUtils.arl(
                buildSqlQueryFindVmsByBackupOrReplicationJobs("vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(),
                        ApiConstants.HvType.VCLOUD.toString(), searchText, null, true),
                buildSqlQueryFindVmsByBackupOrReplicationJobs("vcloud_VirtualMachines", ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(),
                        ApiConstants.HvType.VCLOUD.toString(), searchText, null, true));
    }
}
