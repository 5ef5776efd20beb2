package com.company.product.api.services.job.management.dto;

/**
 * The mapping of a component of a child job object.
 */
public class ChildJobObjectComponentMappingDto extends ComponentMappingDto<ChildJobObjectComponentMappingDto> {
}
