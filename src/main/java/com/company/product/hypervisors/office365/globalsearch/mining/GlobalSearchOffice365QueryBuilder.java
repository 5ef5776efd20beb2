/*
 * Builds one global search SQL statement per protection side for Microsoft 365. buildQueryFor
 * fills the shared template once for each of the four item tables and joins the results with
 * UNION_ALL. Replica search returns null.
 */
package com.company.product.hypervisors.office365.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Global search over the Microsoft 365 mailboxes, OneDrives, SharePoint sites and teams, split by
 * whether a backup job protects them. Microsoft 365 has no replicas.
 */
@Service
public class GlobalSearchOffice365QueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        // protectedCategory, unProtectedCategory, UNION_ALL and buildQueryFromTemplate come from
        // the GlobalSearchHypervisorQueryBuilder interface.
        String category = isProtected ? protectedCategory : unProtectedCategory;
        // The enum ordinal is passed here, not the name, so the number depends on the order in
        // which HvType declares its constants.
        int hvType = ApiConstants.HvType.OFFICE365.ordinal();
        // The four selects are always built in the same order and with the same first argument;
        // only the table and the vid type change between them.
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "office365_ExchangeMailboxes",
                        Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(), hvType, isProtected, searchText),
                buildQueryFromTemplate(true, category, "office365_OneDrives",
                        Office365Constants.TYPE.OFFICE365_ONE_DRIVE.toString(), hvType, isProtected, searchText),
                buildQueryFromTemplate(true, category, "office365_SharePoints",
                        Office365Constants.TYPE.OFFICE365_SHARE_POINT.toString(), hvType, isProtected, searchText),
                buildQueryFromTemplate(true, category, "office365_Teams",
                        Office365Constants.TYPE.OFFICE365_TEAM.toString(), hvType, isProtected, searchText));
        // Gives one statement; for example, four selects joined by three UNION_ALL separators.
        return String.join(UNION_ALL, queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // Null, so callers have to handle the absence of a replica query themselves.
        return null;
    }
}
