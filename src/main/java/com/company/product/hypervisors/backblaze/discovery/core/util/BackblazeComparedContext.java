/*
 * Holds the result of comparing two discovery snapshots as three bucket contexts: inserted,
 * updated and deleted.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackblazeComparedContext {

    private BackblazeDiscoveryContext insertContext;
    private BackblazeDiscoveryContext updateContext;
    private BackblazeDiscoveryContext deleteContext;

}
