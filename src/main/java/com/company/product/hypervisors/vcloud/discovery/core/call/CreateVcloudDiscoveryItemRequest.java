package com.company.product.hypervisors.vcloud.discovery.core.call;

/* SKELETON */
public class CreateVcloudDiscoveryItemRequest {
}
