package com.company.product.hypervisors.nutanix.discovery.core.operations;

/* SKELETON */
public class RefreshHostOperation {
}
