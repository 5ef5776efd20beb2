package com.company.product.hypervisors.vcloud.discovery.core.services;

/* SKELETON */
public class VirtualDiskService {
}
