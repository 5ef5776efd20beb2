/*
 * Builds, for global search, one SQL query that finds the Nutanix VMs having savepoints, with the
 * Nutanix VM type and hypervisor type added as literal columns.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Nutanix VMs that hold savepoints, one row per VM.
 */
public class GlobalSearchNutanixReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The right join starts from the savepoint rows, so a VM appears only when at least one
        // savepoint points at it through nutanixVmSavepointId.
        String sql = " select nutanix.id as id, nutanix.name as name, '" + NutanixConstants.TYPE.NUTANIX_VM.toString()
                + "' as type, '" + ApiConstants.HvType.NUTANIX.toString() + "' as hvtype from nutanix_VirtualMachines"
                + " as nutanix right join Savepoints sp on nutanix.id = sp.nutanixVmSavepointId ";
        // A null or empty searchText adds no where clause and every such VM is returned; otherwise
        // the lowercased name is matched with like against the :searchText parameter that the
        // caller binds.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(nutanix.name) like :searchText";
        }
        // Grouping folds a VM with many savepoints into one row, and it has to be appended after
        // the where clause.
        sql += " group by nutanix.id, nutanix.name ";
        return CollectionUtils.arl(sql);
    }
}
