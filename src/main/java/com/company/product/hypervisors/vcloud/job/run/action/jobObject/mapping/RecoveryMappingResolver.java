package com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping;

/* SKELETON */
public class RecoveryMappingResolver {
}
