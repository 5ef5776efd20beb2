/*
 * An immutable answer fixed at construction. Lombok's constructor takes canMerge first, then the
 * message.
 */
package com.company.product.services.job.management.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether two jobs can be merged; the message says why not.
 */
@AllArgsConstructor
@Getter
public class CanMergeJobServiceResponse {
    private final boolean canMerge;
    private final String message;
}
