/*
 * Builds vCloud global-search SQL as text. The protected and unprotected builders each join
 * per-category SELECTs with UNION ALL. Each combines template queries with a SAMPLE_VCLOUD query
 * that classifies VMs by whether a backup job object points at them.
 */
package com.company.product.hypervisors.vcloud.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVcloudQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * MessageFormat pattern in which doubled single quotes become one literal quote. A VM row
     * qualifies when its vApp exists and a job object of job type 0 or 1 has a SourceVid made of
     * the VM prefix, a dash and the VM id, such as prefix-42 for id 42. The outer parentheses let
     * it sit inside a UNION ALL.
     */
    static final String SAMPLE_VCLOUD =
            "( SELECT vms.id AS id, CAST(vms.name AS VARCHAR) AS name, ''{0}'' AS category, " +
                    "CAST({1} AS VARCHAR) AS hvType," +
                    "'''' AS uuid, ''{2}'' AS type, {3} AS subtype, '''' AS specificInfo " +
                    "FROM vcloud_VirtualMachines AS vms " +
                    " WHERE exists (select 1 from vcloud_Vapps t  where {4} " +
                    "exists ( select 1 from JobObjects jo left join Jobs j on jo.JobId = j.Id where jo.SourceVid like ''" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM + "%'' " +
                    "and (j.Type = 1 OR j.Type = 0) " +
                    "and cast(replace(jo.SourceVid, ''" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM + "-'', '''') as int) = vms.id) " +
                    "and vms.VAPPID = t.ID ) {5} )";

    @Override
    public String buildQueryForProtected(String searchText) {
        // Protected vApps, protected VMs via the template, and VMs whose job objects show them as
        // protected.
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, protectedCategory,
                        "vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(),
                        ApiConstants.HvType.VCLOUD.ordinal(),
                        true, searchText),
                buildQueryFromTemplate(true, protectedCategory,
                        "vcloud_VirtualMachines", ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(),
                        ApiConstants.HvType.VCLOUD.ordinal(),
                        true, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, true));
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        // Unprotected VMs come only from the negated job-object check, with no template VM query.
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, unProtectedCategory,
                        "vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(),
                        ApiConstants.HvType.VCLOUD.ordinal(),
                        false, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, false));
        return String.join(" UNION ALL ", queries);
    }

    /**
     * Passing not for {4} makes the job check an absence check. A null or empty searchText drops
     * the name filter; otherwise the caller must bind :searchText.
     */
    private String buildSqlQueryFindProtectedVappVMs(String searchText, boolean isProtected) {
        return MessageFormat.format(SAMPLE_VCLOUD,
                isProtected ? protectedCategory : unProtectedCategory,
                ApiConstants.HvType.VCLOUD.ordinal(),
                ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(),
                "CAST('' AS VARCHAR)",
                isProtected ? "" : "not",
                !StringUtils.isEmpty(searchText) ? " and lower(vms.name) like :searchText " : "");
    }

    /**
     * Returns null rather than SQL, so this builder supplies no replica query.
     */
    @Override
    public String buildReplicaQuery(String searchText) {
        return null;
    }
}
