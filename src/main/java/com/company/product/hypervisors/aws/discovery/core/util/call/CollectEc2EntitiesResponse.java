/*
 * Immutable, set once through the all-arguments constructor in field order: the accessible flag,
 * then the access-check exception.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of collecting the EC2 entities of a region: whether the region answered, and the
 * exception of its access check if it did not.
 */
@Getter
@AllArgsConstructor
public class CollectEc2EntitiesResponse {
	private final boolean accessible;
	private final Throwable regionAccessibilityCheckException;
}
