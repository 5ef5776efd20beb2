/*
 * Adds physical-machine agents to global search by selecting RemoteNodes rows of the PHYSICAL
 * type, with hvType fixed to the NONE ordinal and empty uuid and subType. FROM_TRANSPORTER already
 * carries a WHERE on type, so the text filter is appended with AND and matches on either name or
 * host.
 */
package com.company.product.services.globalsearch.mining.physicalmachineagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalMachineAgentMiningIntegration implements GlobalSearchDataMining {


    /**
     * The PHYSICAL type test is baked in when the class loads, so every query built here includes
     * it, with or without search text.
     */
    private static final String FROM_TRANSPORTER =
            "(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '" + GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT.toString() +
                    "' AS category, CAST(" + CommonConstants.HvType.NONE.ordinal() +
                    " AS VARCHAR) AS hvType, '' AS uuid, '" + ApiConstants.TYPE.TRANSPORTER.toString() +
                    "' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM " + "RemoteNodes" + " AS o" +
                    " WHERE o.type = " + TransporterHost.TYPE.PHYSICAL.ordinal();
    /**
     * Starts with AND because it extends the WHERE already present in FROM_TRANSPORTER; a host
     * match alone is enough to return an agent.
     */
    private static final String WHERE_TRANSPORTER =
            " AND (" +
                    "   lower(o.name) LIKE :searchText" +
                    "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'" +
                    "    OR lower(o.host) LIKE :searchText" +
                    "    OR lower(o.host) LIKE :escapedSearchText ESCAPE '\\')";

    @Override
    public String buildQuery(String searchText) {
        String query;
        // Empty text returns all physical agents and binds no text parameters.
        if (StringUtils.isEmpty(searchText)) {
            query = FROM_TRANSPORTER +
                " )";
        } else {
            query = FROM_TRANSPORTER +
                    WHERE_TRANSPORTER +
                    " )";
        }

        return query;
    }
}
