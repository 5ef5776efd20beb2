/*
 * Builds a parenthesized SQL subquery that selects only remote nodes of the VM agent type. It
 * projects them into the same eight-column layout as the transporter query, with the VM agent
 * category but the transporter type value. With empty search text, buildQuery returns the subquery
 * closed by " )". Otherwise it inserts a name-and-host filter before the closing parenthesis,
 * bound through the :searchText and :escapedSearchText parameters.
 */
package com.company.product.services.globalsearch.mining.vmagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

/**
 * Stateless apart from static constants, so its single Spring instance can serve any caller.
 */
@Service
public class GlobalSearchVmAgentMiningIntegration implements GlobalSearchDataMining {

    // ----- Private constants ----------------------------------------------------

    private static final String FROM_TRANSPORTER = new StringBuilder()
            .append("(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '")
            .append(GlobalSearchConstants.CATEGORY.VM_AGENT.toString())
            .append("' AS category, CAST(")
            .append(CommonConstants.HvType.NONE.ordinal())
            .append(" AS VARCHAR) AS hvType, '' AS uuid, '")
            .append(ApiConstants.TYPE.TRANSPORTER.toString())
            .append("' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM ")
            .append("RemoteNodes")
            .append(" AS o")
            .append(" WHERE o.type = ").append(TransporterHost.TYPE.VMAGENT.ordinal())
            .toString();

    /**
     * The leading AND joins this onto the o.type condition that ends the FROM part. Every LIKE
     * compares a lower-cased column, once against the raw pattern and once against the escaped
     * pattern with backslash as escape.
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
