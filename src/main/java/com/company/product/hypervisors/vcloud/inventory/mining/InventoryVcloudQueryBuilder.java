package com.company.product.hypervisors.vcloud.inventory.mining;

/* SKELETON */
public class InventoryVcloudQueryBuilder {
}
