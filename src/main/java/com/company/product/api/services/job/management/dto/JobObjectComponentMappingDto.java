package com.company.product.api.services.job.management.dto;

/**
 * The mapping of a component of a job object.
 */
public class JobObjectComponentMappingDto extends ComponentMappingDto<JobObjectComponentMappingDto> {
}
