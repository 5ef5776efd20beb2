package com.company.product.hypervisors.nutanix.discovery.core.call;

/* SKELETON */
public class RefreshHostRequest {
}
