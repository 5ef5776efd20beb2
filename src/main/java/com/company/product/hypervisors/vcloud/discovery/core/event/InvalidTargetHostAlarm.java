package com.company.product.hypervisors.vcloud.discovery.core.event;

/* SKELETON */
public class InvalidTargetHostAlarm {
}
