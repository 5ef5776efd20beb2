package com.company.product.libs.vcloud.service.call.composeVApp.xml;

/* SKELETON */
public class StartupItemParams {
}
