/*
 * Builds the SQL text that global search runs against Hyper-V inventory. The protected and
 * unprotected searches each join three subqueries (virtual machines, clusters and hosts) with
 * UNION ALL; each subquery comes from buildQueryFromTemplate with the same category and hvType.
 * The replica search is a separate grouped query over virtual machines that have savepoints. The
 * search text is bound later through the :searchText parameter and is never concatenated into the
 * SQL.
 */
package com.company.product.hypervisors.hyperv.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchHypervQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    /**
     * One row per joined savepoint, with constant columns for category, hvType, type and the empty
     * uuid, subType and specificInfo. The opening parenthesis is closed only by GROUP_BY, so every
     * query built from this template must end with it.
     */
    private static final String REPLICA_TEMPLATE = "( " +
        "SELECT hyperv.id AS id, " +
        "CAST(hyperv.name AS VARCHAR) AS name, " +
        "'" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, " +
        "CAST(" + ApiConstants.HvType.HYPERV.ordinal() + " AS VARCHAR) AS hvType, " +
        "'' AS uuid, " +
        "'" + ApiConstants.HYPERV_TYPE.HYPERV_VM + "' AS type, " +
        "CAST('' AS VARCHAR) AS subType, " +
        "'' AS specificInfo " +
        "FROM " + "hyperv_VirtualMachines" + " AS hyperv " +
        "join Savepoints sp "+
        " on hyperv.id = sp.hypervVmSavepointId ";
    private static final String REPLICA_WHERE = " where lower(hyperv.name) like :searchText";
    /**
     * The join with Savepoints gives one row per savepoint, so grouping on id and name collapses a
     * VM with three savepoints back to a single result row.
     */
    private static final String GROUP_BY = " group by hyperv.id, hyperv.name )";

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
            buildQueryFromTemplate(true, category, "hyperv_VirtualMachines", ApiConstants.HYPERV_TYPE.HYPERV_VM.toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText),
            buildQueryFromTemplate(false, category, "hyperv_Clusters", ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText),
            buildQueryFromTemplate(false, category, "hyperv_Hosts", ApiConstants.HYPERV_TYPE.HYPERV_HOST.toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText)
        );
        // UNION ALL keeps duplicate rows and needs every subquery to return the same column layout
        // in the same order.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // A null or empty searchText drops the WHERE clause, so every VM with at least one
        // savepoint is returned. Otherwise the lowercased name is matched with LIKE against the
        // bound value.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") + GROUP_BY;
    }

}
