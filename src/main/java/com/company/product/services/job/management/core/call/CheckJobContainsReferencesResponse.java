/*
 * An immutable result with getters only; both values are fixed by Lombok's all-arguments
 * constructor, in field order.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the job refers to the item, and where (the names of the places in the job).
 */
@AllArgsConstructor
@Getter
public class CheckJobContainsReferencesResponse {
    private final boolean containsReferences;
    private final List<String> locations;
}
