package com.company.product.libs.vcloud.service.connection;

/* SKELETON */
public class VcloudConnection {
}
