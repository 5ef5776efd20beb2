/*
 * Builds the global search queries for Oracle RMAN databases: the protected and unprotected
 * queries differ only in the category and protected flag passed to the shared template, and the
 * replica query is always null.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;

import org.springframework.stereotype.Service;

/**
 * Global search over the Oracle RMAN databases, split by whether a backup job protects them.
 * Oracle RMAN has no replicas.
 */
@Service
public class GlobalSearchOracleRmanQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        // Both queries read the oraclerman_Databases table, filter on the database type name and
        // the ORACLERMAN ordinal, and pass the search text on unchanged.
        return buildQueryFromTemplate(true, isProtected ? protectedCategory : unProtectedCategory, "oraclerman_Databases",
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.toString(), ApiConstants.HvType.ORACLERMAN.ordinal(),
                isProtected, searchText);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        return null;
    }
}
