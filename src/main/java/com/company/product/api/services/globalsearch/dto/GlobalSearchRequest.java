/*
 * Requests a grouped search. limit is a primitive int, so it reads zero when unset, and
 * filterCategories lists which categories to search.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Searches the given categories for names matching the text, where * and ? are wildcards; at most
 * limit hits a category.
 */
@Data
@Accessors(chain = true)
public class GlobalSearchRequest {

    private List<ApiConstants.GLOBAL_SEARCH_CATEGORY> filterCategories;
    private String searchRegExp;
    private int limit;
}
