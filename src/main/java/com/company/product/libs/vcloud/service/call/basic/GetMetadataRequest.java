package com.company.product.libs.vcloud.service.call.basic;

/* SKELETON */
public class GetMetadataRequest {
}
