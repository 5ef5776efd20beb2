/*
 * Builds the SQL text for VMware global search. The protected and unprotected forms each union
 * seven subqueries, one per VMware object table, all made by the same template call with a
 * category picked by the flag. The replica form lists virtual machines that have savepoints. Every
 * query binds the search text as the named parameter :searchText, which the caller must supply
 * whenever the query contains it.
 */
package com.company.product.hypervisors.vmware.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmwareQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    /**
     * The inner join keeps only virtual machines with at least one matching savepoint, so one VM
     * with several savepoints gives several rows until GROUP_BY merges them. The hypervisor type
     * is the enum ordinal cast to VARCHAR, and uuid, subType and specificInfo are constant empty
     * strings.
     */
    private static final String REPLICA_TEMPLATE = "( SELECT vm.id AS id, CAST(vm.name AS VARCHAR) AS name, '"
            + GlobalSearchConstants.CATEGORY.REPLICA
            + "' AS category, CAST(" + ApiConstants.HvType.VMWARE.ordinal() + " AS VARCHAR) AS hvType, '' AS uuid, '"
            + ApiConstants.VMWARE_TYPE.VM + "' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM "
            + "vmware_VirtualMachines" + " AS vm join Savepoints sp  on vm.id = sp.vmwareVmSavepointId ";
    /**
     * Must come between REPLICA_TEMPLATE and GROUP_BY, because SQL needs the WHERE clause before
     * GROUP BY.
     */
    private static final String REPLICA_WHERE = " where lower(vm.name) like :searchText";
    /**
     * Also closes the parenthesis opened at the start of REPLICA_TEMPLATE, so it must always be
     * appended, even when no filter is added.
     */
    private static final String GROUP_BY = " group by vm.id, vm.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    // One subquery per VMware object table, combined with UNION ALL
    private String buildQueryFor(boolean isProtected, String searchText) {
        // The flag picks the category literal placed into all seven subqueries, so one call
        // returns only protected rows or only unprotected rows.
        final String category = isProtected ? protectedCategory : unProtectedCategory;
        final List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "vmware_VirtualMachines", ApiConstants.VMWARE_TYPE.VM.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Clusters",
                        ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Datacenters",
                        ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Folders",
                        ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Hosts",
                        ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_ResourcePools",
                        ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_VcHosts",
                        ApiConstants.VMWARE_TYPE.VMWARE_VC.toString(),
                        ApiConstants.HvType.VMWARE.ordinal(), isProtected, searchText));
        // UNION ALL keeps every row from every table without removing duplicates. The subqueries
        // are joined in list order, virtual machines first and vCenter hosts last.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // With null or empty search text the filter is left out and every VM with a savepoint is
        // returned. The parameter then does not appear in the query and must not be bound.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") + GROUP_BY;
    }
}
