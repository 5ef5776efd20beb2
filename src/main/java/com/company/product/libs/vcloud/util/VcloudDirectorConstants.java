package com.company.product.libs.vcloud.util;

/* SKELETON */
public class VcloudDirectorConstants {
}
