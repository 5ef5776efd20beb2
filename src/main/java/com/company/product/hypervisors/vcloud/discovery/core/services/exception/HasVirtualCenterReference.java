package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public interface HasVirtualCenterReference {
}
