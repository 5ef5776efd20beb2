/*
 * Builds a parenthesized SQL subquery that selects remote nodes whose type is neither VM agent nor
 * physical. Each row is projected into the column set id, name, category, hvType, uuid, type,
 * subType, specificInfo, with a fixed transporter category and type and empty or NONE placeholders
 * for the rest. buildQuery returns the bare subquery when the search text is empty. Otherwise it
 * adds a filter on node name and host that uses the :searchText and :escapedSearchText named
 * parameters, and the caller must bind both.
 */
package com.company.product.services.globalsearch.mining.transporter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

/**
 * Holds only static constants and no instance state, so the one Spring instance can build queries
 * for concurrent callers.
 */
@Service
public class GlobalSearchTransporterMiningIntegration implements GlobalSearchDataMining {

    // ----- Private constants ----------------------------------------------------

    private static final String FROM_TRANSPORTER = new StringBuilder()
            .append("(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '")
            .append(GlobalSearchConstants.CATEGORY.TRANSPORTER.toString())
            .append("' AS category, CAST(")
            .append(CommonConstants.HvType.NONE.ordinal())
            .append(" AS VARCHAR) AS hvType, '' AS uuid, '")
            .append(ApiConstants.TYPE.TRANSPORTER.toString())
            .append("' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM ")
            .append("RemoteNodes")
            .append(" AS o ")
            .append(" WHERE o.type <> ").append(TransporterHost.TYPE.VMAGENT.ordinal())
            .append(" AND o.type <> ").append(TransporterHost.TYPE.PHYSICAL.ordinal())
            .toString();

    /**
     * Starts with AND because the FROM part already ends in a WHERE on o.type. Name and host are
     * each tested twice: once with the plain pattern, and once with the escaped pattern using
     * backslash as the escape character. The columns are lower-cased, so matches are
     * case-insensitive only if the bound values are lower case.
     */
    private static final String WHERE_TRANSPORTER = " AND ("
                                                    + "   lower(o.name) LIKE :searchText "
                                                    + "   OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\' "
                                                    + "   OR lower(o.host) LIKE :searchText "
                                                    + "   OR lower(o.host) LIKE :escapedSearchText ESCAPE '\\'"
                                                    + ")";


    // ----- Implemented methods --------------------------------------------------

    /**
     *
     * @see GlobalSearchDataMining#buildQuery(String)
     */
    @Override
    public String buildQuery(String searchText) {

        // Return the first part of the query if no search param is provided
        if (StringUtils.isEmpty(searchText))
            return FROM_TRANSPORTER + " )";


        // Return the appended query for the provided conditions and search parameters
        return new StringBuilder()
                .append(FROM_TRANSPORTER)
                .append(WHERE_TRANSPORTER)
                .append(" )")
                .toString();
    }

}
