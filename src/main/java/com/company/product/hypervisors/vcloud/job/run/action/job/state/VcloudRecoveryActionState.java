package com.company.product.hypervisors.vcloud.job.run.action.job.state;

/* SKELETON */
public class VcloudRecoveryActionState {
}
