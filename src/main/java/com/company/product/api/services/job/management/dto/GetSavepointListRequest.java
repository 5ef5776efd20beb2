/*
 * Request holder for getSavepointList. selectedPointId is boxed and may be null, while
 * gotoLastSavepoint is a primitive that defaults to false.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for a page of the savepoints of an item, optionally the page that holds its latest or a
 * selected savepoint.
 */
@Data
@Accessors(chain = true)
public class GetSavepointListRequest {

    private String vid;
    private DataFilter filter;
    private boolean gotoLastSavepoint;
    private Long selectedPointId;
}
