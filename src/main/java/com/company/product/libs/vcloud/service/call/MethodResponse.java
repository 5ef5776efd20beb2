package com.company.product.libs.vcloud.service.call;

/* SKELETON */
public class MethodResponse<T> {
}
