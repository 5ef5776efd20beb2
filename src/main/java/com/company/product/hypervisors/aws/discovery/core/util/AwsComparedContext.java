/*
 * Holds the three results of comparing a fresh discovery with the stored inventory; the chained
 * setters return the object, so all three can be set in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a fresh discovery changes in the stored inventory: what to insert, what to update (the
 * stored objects, already carrying the new values) and what is no longer found.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsComparedContext {
	private AwsDiscoveryContext insertContext;
	private AwsDiscoveryContext updateContext;
	private AwsDiscoveryContext deleteContext;
}
