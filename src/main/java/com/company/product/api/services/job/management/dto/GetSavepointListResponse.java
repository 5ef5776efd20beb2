/*
 * Result holder of getSavepointList. totalCount is a primitive int, while the two page indexes are
 * boxed Integer and can be null. The all-args constructor takes the five fields in declaration
 * order.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A page of savepoints with their total count, the latest savepoint and the pages that hold it
 * and the selected one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetSavepointListResponse {

    private List<SavepointDto> savepoints;
    private int totalCount;
    private SavepointDto lastSavepoint;
    private Integer lastSpPageIndex;
    private Integer selectedSpPageIndex;
}
