package com.company.product.hypervisors.vcloud.discovery.core.context;

/* SKELETON */
public class DiscoveryContext {
}
