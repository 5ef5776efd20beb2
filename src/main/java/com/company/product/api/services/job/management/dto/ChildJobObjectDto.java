/*
 * Holder for a child item whose mappings array is typed to ChildJobObjectComponentMappingDto, so
 * its chained setters keep that subclass.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A child item of a job object with the mappings of its components.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChildJobObjectDto extends SourceObjectDto {

    private ChildJobObjectComponentMappingDto[] mappings;
}
