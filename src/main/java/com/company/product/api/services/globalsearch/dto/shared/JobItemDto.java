/*
 * Short job reference shared by several detail beans: id and name, plus hypervisor and job type
 * enums, any of which may be null.
 */
package com.company.product.api.services.globalsearch.dto.shared;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job that uses the found item.
 */
@Data
@Accessors(chain = true)
public class JobItemDto {

    private Long id;
    private String name;
    private ApiConstants.HvType hvType;
    private ApiConstants.JOB_TYPE type;
}
