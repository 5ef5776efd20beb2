/*
 * Holds a fixed list of region id strings as a constant and is never instantiated.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Wasabi regions the discovery looks in, by region id. The list cannot be changed.
 */
public final class SupportedRegions {

    /**
     * Because the list is unmodifiable, add or remove on this shared static list throws
     * UnsupportedOperationException instead of changing it for every caller.
     */
    public static final List<String> supportedRegionList = Collections.unmodifiableList(Arrays.asList(
            "us-east-1",
            "us-east-2",
            "us-central-1",
            "us-west-1",
            "ca-central-1",
            "eu-central-1",
            "eu-central-2",
            "eu-west-1",
            "eu-west-2",
            "eu-south-1",
            "ap-northeast-1",
            "ap-northeast-2",
            "ap-southeast-1",
            "ap-southeast-2"
    ));

    private SupportedRegions() {
    }
}
