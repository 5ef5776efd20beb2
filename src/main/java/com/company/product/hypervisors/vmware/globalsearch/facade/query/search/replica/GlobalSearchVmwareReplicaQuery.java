/*
 * Builds the single SQL text for the replica search category, which lists VMware VMs joined to
 * their savepoints. When search text is given, the lowered VM name is matched against a bound
 * parameter.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Replica search query: the VMware VMs that hold replica savepoints.
 */
public class GlobalSearchVmwareReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The one query is wrapped in a list because the category interface returns a list of
        // queries.
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    /**
     * Under the right join, a savepoint row whose VM id matches no VM row is kept with a null id
     * and name, and all such rows group into one null row.
     */
    private String buildSqlQueryFindVmReplica(String searchText) {
        // One row per savepoint is joined, and the group by collapses them to one row per VM.
        String sql = " select vmware.id as id, vmware.name as name, '" + ApiConstants.VMWARE_TYPE.VM.toString()
                + "' as type, '" + ApiConstants.HvType.VMWARE.toString() + "' as hvtype from " + VmwareConstants.TABLE_VM
                + " as vmware right join Savepoints sp on vmware.id = sp." + Savepoint.FIELD_VMWARE_VM_ID + " ";

        // The :searchText parameter exists only when searchText is non-empty, so the caller binds
        // it in that case only.
        if (!StringUtils.isEmpty(searchText)) {
            // Only the column is lowered here, so the bound value must already be lower-case and
            // must carry any like wildcards needed for a partial match.
            sql += " where lower(vmware.name) like :searchText";
        }

        sql += " group by vmware.id, vmware.name ";
        return sql;
    }
}
