/*
 * Builds SQL text for global search over Nutanix inventory. Protected and unprotected queries both
 * join, with UNION ALL, one subquery for virtual machines and one for clusters. They differ only
 * in the category and protection flag handed to the shared template builder. The replica query
 * lists VMs that have savepoints.
 */
package com.company.product.hypervisors.nutanix.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNutanixQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    /**
     * Each row is one VM joined to its savepoints. The opening parenthesis is closed only by
     * GROUP_BY, so the parts must be concatenated in the order used below.
     */
    private static final String REPLICA_TEMPLATE =
            "( SELECT " +
                    "nutanix.id AS id, " +
                    "CAST(nutanix.name AS VARCHAR) AS name, " +
                    "'" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, " +
                    "CAST(" + ApiConstants.HvType.NUTANIX.ordinal() + " AS VARCHAR) AS hvType, " +
                    "'' AS uuid, " +
                    "'" + NutanixConstants.TYPE.NUTANIX_VM + "' AS type, " +
                    "CAST('' AS VARCHAR) AS subType, " +
                    "'' AS specificInfo " +
                    "FROM " + "nutanix_VirtualMachines" + " AS nutanix " + "join Savepoints sp  on nutanix.id = sp.nutanixVmSavepointId ";
    private static final String REPLICA_WHERE = " where lower(nutanix.name) like :searchText";
    /**
     * Grouping by VM id and name collapses a VM with many savepoints into one row.
     */
    private static final String GROUP_BY = " group by nutanix.id, nutanix.name )";


    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        String category = isProtected ? protectedCategory : unProtectedCategory;

        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "nutanix_VirtualMachines", NutanixConstants.TYPE.NUTANIX_VM.toString(), ApiConstants.HvType.NUTANIX.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "nutanix_Clusters", NutanixConstants.TYPE.NUTANIX_CLUSTER.toString(), ApiConstants.HvType.NUTANIX.ordinal(), isProtected, searchText)
        );

        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // searchText is never written into the SQL; it only decides whether the filter is
        // appended, and callers must then bind :searchText against the lowercased name. Null or
        // empty text returns every VM that has savepoints.
        return REPLICA_TEMPLATE +
                (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") +
                GROUP_BY;
    }
}
