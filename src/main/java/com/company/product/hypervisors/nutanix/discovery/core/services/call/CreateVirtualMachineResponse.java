package com.company.product.hypervisors.nutanix.discovery.core.services.call;

/* SKELETON */
public class CreateVirtualMachineResponse {
}
