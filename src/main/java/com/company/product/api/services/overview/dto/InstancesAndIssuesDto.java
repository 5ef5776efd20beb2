/*
 * Pairs an int instance count with a long issue count; SummaryStatisticResponse holds one of these
 * for each kind.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Count of the instances of one kind, with their issues.
 */
@Data
@Accessors(chain = true)
public class InstancesAndIssuesDto {

    private int numberInstance;

    private long numberIssues;
}
