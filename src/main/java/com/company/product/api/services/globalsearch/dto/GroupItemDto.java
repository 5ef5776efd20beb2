/*
 * Groups hits under a category and a display name. The all-args constructor takes category, name
 * and items in that order, and the items are ItemDto, which GlobalSearchItemDto also is.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The hits of one category.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GroupItemDto {

    private ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    private String name;
    private List<ItemDto> items;
}
