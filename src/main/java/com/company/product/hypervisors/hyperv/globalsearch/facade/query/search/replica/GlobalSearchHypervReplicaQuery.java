/*
 * Builds one SQL statement listing Hyper-V VMs that own savepoints, optionally filtered by name.
 * Rows carry constant type and hvtype columns so they merge with other hypervisors' results.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Hyper-V VMs that hold savepoints, one row per VM.
 */
public class GlobalSearchHypervReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The join runs from Savepoints, so a VM with three savepoints first yields three rows. A
        // VM with no savepoint yields none.
        String sql = " select hyperv.id as id, hyperv.name as name, '" + ApiConstants.HYPERV_TYPE.HYPERV_VM.toString()
                + "' as type, '" + ApiConstants.HvType.HYPERV.toString() + "' as hvtype from hyperv_VirtualMachines"
                + " as hyperv right join Savepoints sp on hyperv.id = sp.hypervVmSavepointId ";
        if (!StringUtils.isEmpty(searchText)) {
            // :searchText is a named parameter the caller must bind. The filter lower-cases the
            // name but does not lower-case the bound value. A null or empty search text adds no
            // filter, so every VM with savepoints is returned.
            sql += " where lower(hyperv.name) like :searchText";
        }
        // Collapses the per-savepoint rows to one row per VM.
        sql += " group by hyperv.id, hyperv.name ";
        return CollectionUtils.arl(sql);
    }
}
