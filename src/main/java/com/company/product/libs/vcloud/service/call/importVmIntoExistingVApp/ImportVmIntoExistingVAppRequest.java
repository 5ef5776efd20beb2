package com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp;

/* SKELETON */
public class ImportVmIntoExistingVAppRequest {
}
