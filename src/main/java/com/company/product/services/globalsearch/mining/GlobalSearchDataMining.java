/*
 * The contract one search category implements over the database: it writes its part of the item
 * query, and may override how raw row values become text, bind extra parameters and fill item
 * details. Each converter defaults to toString and keeps null as null.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;

import org.hibernate.query.Query;

/**
 * One category of the global search over the database: the sub-query that lists its items (id,
 * name, category, hvType, uuid, type, subType, specificInfo), and how the raw column values of
 * a row become the texts shown.
 */
public interface GlobalSearchDataMining {

    String buildQuery(String searchText);

    /**
     * Null stays null rather than becoming the text null; a category overrides this when its
     * stored value is not the text to show.
     */
    default String convertToHvTypeString(Object hvTypeObj) {
        return hvTypeObj == null ? null : hvTypeObj.toString();
    }

    /**
     * Same default as convertToHvTypeString, for the type column.
     */
    default String convertType(Object type) {
        return type == null ? null : type.toString();
    }

    /**
     * Same default again, for the sub-type column.
     */
    default String convertSubType(Object subType) {
        return subType == null ? null : subType.toString();
    }

    /**
     * Binds the parameters that this category's sub-query adds beyond the search text.
     */
    default void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
    }

    /**
     * Fills the category's own details of a found item.
     */
    default void setSpecificInfo(GlobalDataItemDto itemDto) {
    }
}
