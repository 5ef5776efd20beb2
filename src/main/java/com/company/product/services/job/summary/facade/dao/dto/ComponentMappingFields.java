/*
 * Immutable row holding a component mapping's id, source vid and mapping type; isSkipped passes
 * the type to ComponentMapping.isSkipped.
 */
package com.company.product.services.job.summary.facade.dao.dto;

import com.company.product.services.job.management.core.model.ComponentMapping;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ComponentMappingFields {
    private final Long id;
    private final String sourceVid;
    private final ComponentMapping.MAPPING_TYPE type;

    public boolean isSkipped(){
        return ComponentMapping.isSkipped(getType());
    }
}
