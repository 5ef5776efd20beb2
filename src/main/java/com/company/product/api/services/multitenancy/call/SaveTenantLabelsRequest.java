/*
 * Carries the labels as an array with no default, so the array is null until it is set.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.LabelDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The tenant labels to save.
 */
@Data
@Accessors(chain = true)
public class SaveTenantLabelsRequest {

    private LabelDto[] labelDtos;
}
