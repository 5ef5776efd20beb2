/*
 * Base bean for a hit. specificInfo is typed Object, so a reader must check its runtime class
 * before casting it.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One hit of a global search.
 */
@Data
@Accessors(chain = true)
public class ItemDto {

    private Long id;
    private String name;
    private ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    private String hvType;
    private String type;
    private String subType;
    private Object specificInfo;
}
