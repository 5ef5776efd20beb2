/*
 * A plain holder with chaining setters, so the refresh can build its stored-side context in one
 * expression.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The regions and buckets of a Wasabi account, as discovered or as stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiDiscoveryContext {
    /**
     * Either list stays null until it is set, and the refresh sets both before comparing.
     */
    private List<WasabiRegion> regions;
    private List<WasabiBucket> buckets;
}
