/*
 * Result holder of canMergeJob. The all-args constructor takes canMerge and then message, so new
 * CanMergeJobResponse(false, text) builds a refusal in one step.
 */
package com.company.product.api.services.job.management.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the merge is allowed, and why not.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CanMergeJobResponse {

    private boolean canMerge;
    private String message;
}
