package com.company.product.hypervisors.nutanix.discovery.core.event;

/* SKELETON */
public class EventError220 {
}
