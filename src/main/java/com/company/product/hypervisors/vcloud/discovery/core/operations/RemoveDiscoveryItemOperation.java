package com.company.product.hypervisors.vcloud.discovery.core.operations;

/* SKELETON */
public class RemoveDiscoveryItemOperation {
}
