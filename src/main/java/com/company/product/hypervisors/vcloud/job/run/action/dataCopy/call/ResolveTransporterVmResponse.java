package com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call;

/* SKELETON */
public class ResolveTransporterVmResponse {
}
