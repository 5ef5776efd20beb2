package com.company.product.libs.vcloud.service.call.composeVApp;

/* SKELETON */
public class CreateStartupSectionRequest {
}
