package com.company.product.hypervisors.nutanix.discovery.core.services;

/* SKELETON */
public class ImageService {
}
