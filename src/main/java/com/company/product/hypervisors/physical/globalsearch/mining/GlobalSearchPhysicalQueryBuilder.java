/*
 * Supplies the SQL text that global search uses to find physical machines, built from the
 * interface's query template.
 */
package com.company.product.hypervisors.physical.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    /**
     * Both public search methods route here and differ only in the category and protected flag;
     * the physical_Machines table and the PM and PHYSICAL type values are fixed.
     */
    private String buildQueryFor(boolean isProtected, String searchText){
        // The numeric type column becomes text without padding, since the FM prefix suppresses
        // to_char's fill blanks.
        String subColumnName = "CAST(to_char(t.type,'FM999999999999999999') AS VARCHAR)";
        String category = isProtected?protectedCategory :unProtectedCategory;
        List<String> queries = CollectionUtils.arl(buildQueryFromTemplate(true,category,
                        "physical_Machines", ApiConstants.PHYSICAL_TYPE.PM.toString(), ApiConstants.HvType.PHYSICAL.ordinal(),
                        subColumnName, isProtected, null, searchText));
        // With one query in the list, the join adds no UNION ALL and returns that query unchanged.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        return null;
    }
}
