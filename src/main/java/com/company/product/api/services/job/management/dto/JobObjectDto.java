/*
 * Source item holder whose setMappings accepts any ComponentMappingDto array and narrows it to the
 * JobObjectComponentMappingDto array the field needs.
 */
package com.company.product.api.services.job.management.dto;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A source item of a job with its child items and the mappings of its components.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectDto extends SourceObjectDto {

    private ChildJobObjectDto[] children;
    private JobObjectComponentMappingDto[] mappings;
    private Long encryptionPasswordId;

    /**
     * Takes the array itself, so that it may be filled after it is set; its elements must be
     * JobObjectComponentMappingDto.
     */
    public JobObjectDto setMappings(ComponentMappingDto[] mappings) {
        // A null, or an array whose runtime type is already JobObjectComponentMappingDto[], passes
        // this test and is cast with no copy.
        if (mappings == null || mappings instanceof JobObjectComponentMappingDto[]) {
            this.mappings = (JobObjectComponentMappingDto[]) mappings;
        } else {
            // Any other array, such as a plain ComponentMappingDto[] of job object mappings, is
            // copied into a new array of the subclass type. The copy does not follow later writes
            // to the caller's array, and an element of another subclass makes Arrays.copyOf throw
            // ArrayStoreException.
            this.mappings = Arrays.copyOf(mappings, mappings.length, JobObjectComponentMappingDto[].class);
        }
        return this;
    }
}
