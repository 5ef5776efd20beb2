package com.company.product.hypervisors.vcloud.job.run.action.listener;

/* SKELETON */
public class VcloudJobVolatileObjectListener {
}
