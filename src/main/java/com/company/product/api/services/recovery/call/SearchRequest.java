/*
 * Names the session, the path to search under and a TypedDataFilter, and is passed to both search
 * methods.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.ui.api.filter.TypedDataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Searches the items of a recovery session under a path.
 */
@Data
@Accessors(chain = true)
public class SearchRequest {

    private String sessionUuid;

    private String path;

    private TypedDataFilter filter;
}
