/*
 * Default SQL fragment builders shared by the per-hypervisor query builders. Each implementation's
 * buildQuery returns a parenthesized subselect with the columns id, name, MASTERTENANTVID, TYPE
 * and itemTypeDisplay in the same order. That shared shape lets InventoryMiningDao join the
 * subselects with UNION ALL. buildQueryTemplate assembles a subselect from a table name and adds
 * the search filter only when search text is given.
 */
package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;

import org.apache.commons.lang3.StringUtils;

public interface InventoryHypervisorQueryBuilder {

    /**
     * Column alias that InventoryMiningDao's outer select also names, so both must stay in sync.
     */
    String MASTERTENANTVID = "MASTERTENANTVID";

    default String buildQueryTemplate(final String tableName, final CommonConstants.HvType hvType, final String masterVidColumn, final String searchText) {

        // Without a master vid column, the MASTERTENANTVID column is the empty literal ''. The
        // hvType value is written as a string literal in TYPE. The WHERE clause is added only for
        // non-blank search text, which matches the DAO binding :searchText only in that case.
        return "(SELECT * FROM (SELECT  o.id AS id, o.name AS name, "
                + (StringUtils.isNotEmpty(masterVidColumn) ? "o."+masterVidColumn  : "''") + " AS " + MASTERTENANTVID + ", '" + hvType + "' AS TYPE, " + buildItemTypeDisplayFrom(hvType) +" AS itemTypeDisplay  FROM " + tableName + " AS o) AS rs "
                + (StringUtils.isNotBlank(searchText) ? buildWhereClause(searchText) : "") + ")";
    }

    default String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) { // can be overridden
        // Single quotes in the localized label are doubled so the label can sit inside a SQL
        // string literal; a label containing ' becomes ''.
        return " '"+getItemTypeDisplay(hvType, StringUtils.EMPTY).replace("'", "''")+"' ";
    }

    default String buildWhereClause(final String searchText)
    {
        // Both conditions use the same named parameter and compare it against the lowercased name
        // and type label.
        return " WHERE lower(rs.name) LIKE :searchText OR lower(rs.itemTypeDisplay) LIKE :searchText ";
    }

    default String getItemTypeDisplay(final CommonConstants.HvType hvType, String subType) {
        final String keyHvType = StringUtils.lowerCase(hvType.name());
        String keySubType = "default";
        if(StringUtils.isNotEmpty(subType)) {
            keySubType = StringUtils.lowerCase(subType);
        }
        // The key is built from the lowercased enum name and subtype, with "default" when the
        // subtype is empty. For example, HvType VMWARE with an empty subtype gives
        // "name.vmware.di.default".
        return Lang.get("name."+keyHvType+".di."+keySubType);

    }

    String buildQuery(String searchText);
}
