package com.company.product.hypervisors.vcloud.discovery.core.services.info;

/* SKELETON */
public class VmIdentityInfo {
}
