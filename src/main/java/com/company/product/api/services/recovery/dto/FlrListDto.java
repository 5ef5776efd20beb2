/*
 * Wraps one page of listed items of any type T with the overall count, a more-items flag and the
 * listing status. The all-arguments constructor follows field order: nodes, total, hasMore,
 * status.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of the items of a path or of a search, with their total, whether there are more, and how
 * the listing ended.
 *
 * @param <T> the kind of the listed items
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FlrListDto<T> {

    private List<T> nodes;

    private int total;

    private boolean hasMore;

    private ApiConstants.RECOVERY_LIST_RESULT status;
}
