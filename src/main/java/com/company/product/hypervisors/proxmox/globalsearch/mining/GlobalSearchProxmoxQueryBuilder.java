/*
 * Spring service that builds the Proxmox part of the global search SQL. The protected and
 * unprotected queries share one path, which joins three subqueries (VMs, clusters, hosts) with
 * UNION ALL. The category label is picked from the protected flag. The replica query joins the
 * fixed template, an optional name filter and the closing group by. Every query leaves the named
 * parameter :searchText unbound.
 */
package com.company.product.hypervisors.proxmox.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchProxmoxQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * Opens a parenthesised subselect that GROUP_BY closes, so the two must always be joined
     * together. Its columns are id, name, category, hvType, uuid, type, subType and specificInfo.
     * hvType is the PROXMOX ordinal cast to VARCHAR, not the enum name. The inner join means only
     * VMs that have at least one savepoint are listed.
     */
    private static final String REPLICA_TEMPLATE =
            new StringBuilder()
                .append("( SELECT vm.id AS id,")
                .append(" CAST(vm.name AS VARCHAR) AS name,")
                .append(" '" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category,")
                .append(" CAST(" + ApiConstants.HvType.PROXMOX.ordinal() + " AS VARCHAR) AS hvType,")
                .append(" '' AS uuid,")
                .append(" '" + ApiConstants.PROXMOX_TYPE.PROXMOX_VM + "' AS type,")
                .append(" CAST('' AS VARCHAR) AS subType,")
                .append(" '' AS specificInfo")
                .append(" FROM ")
                .append("proxmox_VirtualMachines")
                .append(" AS vm")
                .append(" join Savepoints sp ")
                .append(" on vm.id = sp.proxmoxVmSavepointId ")
                .toString();

    /**
     * This filter goes between the template and GROUP_BY. It matches the lowercased VM name
     * against the bound :searchText value.
     */
    private static final String REPLICA_WHERE =
            " where lower(vm.name) like :searchText";

    /**
     * Also closes the parenthesis opened by REPLICA_TEMPLATE.
     */
    private static final String GROUP_BY =
            " group by vm.id, vm.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        // Both the protected and unprotected calls go through here. The flag chooses the category
        // label and is also passed on to each subquery.
        String category = isProtected ? protectedCategory : unProtectedCategory;

        // Only the VM subquery gets true as its first argument. The cluster and host subqueries
        // get false.
        List<String> queries = CollectionUtils.arl(
            buildQueryFromTemplate(true, category, "proxmox_VirtualMachines",
                    ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText),
            buildQueryFromTemplate(false, category, "proxmox_Clusters",
                    ApiConstants.PROXMOX_TYPE.PROXMOX_CLUSTER.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText),
            buildQueryFromTemplate(false, category, "proxmox_Hosts",
                    ApiConstants.PROXMOX_TYPE.PROXMOX_HOST.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText)
        );
        // UNION ALL keeps duplicate rows. With the three parts q1, q2 and q3, the result reads "q1
        // UNION ALL q2 UNION ALL q3".
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // When searchText is null or "", the result is just the template followed by " group by
        // vm.id, vm.name )".
        return REPLICA_TEMPLATE +
                    (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : StringUtils.EMPTY) +
                    GROUP_BY;
    }

}
