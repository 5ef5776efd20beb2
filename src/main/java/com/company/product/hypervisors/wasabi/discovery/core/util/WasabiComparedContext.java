/*
 * Groups the three WasabiDiscoveryContext sets that a comparison produces: the refresh saves the
 * insert and update sets and removes the delete set.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a fresh discovery changes in the stored regions and buckets: what to insert, what to update
 * and what is no longer found.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiComparedContext {
    private WasabiDiscoveryContext insertContext;
    private WasabiDiscoveryContext updateContext;
    private WasabiDiscoveryContext deleteContext;
}
