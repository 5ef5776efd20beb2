/*
 * Builds the global-search SQL for NAS file shares, with one variant for protected and one for
 * unprotected items, both from a single shared template call.
 */
package com.company.product.hypervisors.nas.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNasQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        return this.buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return this.buildQueryFor(false, searchText);
    }

    /**
     * Picks the protected or unprotected category, then renders one template query over the
     * nas_FileShares table for the FILE_SHARE type, passing the NAS hypervisor type by its
     * ordinal.
     */
    private String buildQueryFor(boolean isProtected, String searchText) {
        // Renders the ConnectionType column as text; the FM format drops padding, so a value of 2
        // yields '2' rather than a space-padded string.
        String subcolumnName = "CAST(to_char(t.ConnectionType,'FM999999999999999999') AS VARCHAR)";
        String category = isProtected ? this.protectedCategory : this.unProtectedCategory;

        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(
                        true,
                        category,
                        "nas_FileShares",
                        ApiConstants.NAS_TYPE.FILE_SHARE.toString(),
                        ApiConstants.HvType.NAS.ordinal(),
                        subcolumnName,
                        isProtected,
                        null,
                        searchText)
        );

        // The list holds one query, so the join returns it unchanged. Any further queries added to
        // the list would be combined with UNION ALL, which keeps duplicate rows.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        return null;
    }
}
