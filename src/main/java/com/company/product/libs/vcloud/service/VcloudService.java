package com.company.product.libs.vcloud.service;

/* SKELETON */
public class VcloudService {
}
