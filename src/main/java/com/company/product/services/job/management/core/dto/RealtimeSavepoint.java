package com.company.product.services.job.management.core.dto;

/**
 * A recovery point of a real-time replication job, as a list of them returns it. Nothing reads
 * its fields yet.
 */
public class RealtimeSavepoint {
}
