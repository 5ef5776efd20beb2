package com.company.product.hypervisors.vcloud.discovery.core.model;

/* SKELETON */
public class Datastore {
}
