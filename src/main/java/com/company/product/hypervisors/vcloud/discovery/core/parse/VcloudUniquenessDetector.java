package com.company.product.hypervisors.vcloud.discovery.core.parse;

/* SKELETON */
public class VcloudUniquenessDetector {
}
