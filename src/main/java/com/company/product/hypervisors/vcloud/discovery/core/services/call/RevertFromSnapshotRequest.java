package com.company.product.hypervisors.vcloud.discovery.core.services.call;

/* SKELETON */
public class RevertFromSnapshotRequest {
}
