package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

/* SKELETON */
public class AbstractDataCopyVcloud {
}
