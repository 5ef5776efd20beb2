package com.company.product.api.services.job.management.dto;

/**
 * The metadata of a savepoint, as the savepoint integration of its hypervisor builds it.
 */
public class SavepointMetadataDto {
}
