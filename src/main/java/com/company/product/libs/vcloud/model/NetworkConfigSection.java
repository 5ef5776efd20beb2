package com.company.product.libs.vcloud.model;

/* SKELETON */
public class NetworkConfigSection {
}
