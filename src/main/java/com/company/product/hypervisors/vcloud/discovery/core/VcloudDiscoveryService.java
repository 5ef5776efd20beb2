package com.company.product.hypervisors.vcloud.discovery.core;

/* SKELETON */
public class VcloudDiscoveryService {
}
