package com.company.product.hypervisors.vcloud.inventory.facade.collector;

/* SKELETON */
public class InventoryCollectContext {
}
