package com.company.product.hypervisors.vcloud.volatiles;

/* SKELETON */
public class VcloudVolatileObjectServiceIntegration {
}
