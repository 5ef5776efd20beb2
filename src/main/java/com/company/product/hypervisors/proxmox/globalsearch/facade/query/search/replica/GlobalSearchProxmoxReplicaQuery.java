/*
 * Builds the SQL text for the replica category of global search: Proxmox virtual machines joined
 * to their savepoints, returned as a one-element list. The text keeps the named parameter
 * :searchText unbound, and it appears only when the search text is non-empty.
 */
package com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchProxmoxReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }



    private String buildSqlQueryFindVmReplica(String searchText) {
        // The right join keeps every Savepoints row, and where no VM matches, the proxmox columns
        // come back null. The type and hvtype columns are constant labels taken from the enum
        // names.
        String sql = " select proxmox.id as id, proxmox.name as name, '" + ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString()
                + "' as type, '" + ApiConstants.HvType.PROXMOX.toString() + "' as hvtype from "  + "proxmox_VirtualMachines" +
                " as proxmox right join Savepoints sp on proxmox.id = sp.proxmoxVmSavepointId ";

        // isEmpty is true for both null and "", so in those cases there is no where clause and no
        // :searchText parameter in the query.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(proxmox.name) like :searchText";
        }

        // The group by is appended after the optional where clause to keep valid clause order, and
        // it folds several savepoints of one VM into a single row.
        sql += " group by proxmox.id, proxmox.name ";
        return sql;
    }
}
