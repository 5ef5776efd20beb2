package com.company.product.hypervisors.nutanix.transporter.core.model;

/* SKELETON */
public class NutanixTransporterDiskImageMetadata {
}
