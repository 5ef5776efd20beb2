package com.company.product.hypervisors.vcloud.util;

/* SKELETON */
public class VcloudUtils {
}
