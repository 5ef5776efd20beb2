/*
 * Requests a paged search: it takes its list parameters from ListRequest and adds the search text
 * and the categories. With callSuper, equals, hashCode and toString include the inherited fields.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A page of global search hits of the given categories, matching the text.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GlobalSearchRequest2 extends ListRequest {

    private String searchText;
    private List<ApiConstants.GLOBAL_SEARCH_CATEGORY> filterCategories;
}
