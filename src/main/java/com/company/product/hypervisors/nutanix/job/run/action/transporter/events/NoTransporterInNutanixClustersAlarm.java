package com.company.product.hypervisors.nutanix.job.run.action.transporter.events;

/* SKELETON */
public class NoTransporterInNutanixClustersAlarm {
}
