package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

/* SKELETON */
public class EventJoex135 {
}
