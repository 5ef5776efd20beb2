/*
 * Holds three AzureDiscoveryContext values, one each for the containers to insert, to update and
 * to delete. Lombok makes chained getters and setters so all three can be set in one expression.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a fresh discovery changes in the stored blob containers: what to insert, what to update and
 * what is no longer found.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AzureComparedContext {
    private AzureDiscoveryContext insertContext;
    private AzureDiscoveryContext updateContext;
    private AzureDiscoveryContext deleteContext;
}
