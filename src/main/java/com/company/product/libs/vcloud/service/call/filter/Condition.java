package com.company.product.libs.vcloud.service.call.filter;

/* SKELETON */
public class Condition {
}
