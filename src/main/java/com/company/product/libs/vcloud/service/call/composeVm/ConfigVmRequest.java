package com.company.product.libs.vcloud.service.call.composeVm;

/* SKELETON */
public class ConfigVmRequest {
}
