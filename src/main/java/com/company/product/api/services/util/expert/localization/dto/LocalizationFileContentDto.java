/*
 * Holds a file's content as parallel lists with the same shape as the keys and values of
 * SetLocalizationFileContentRequest.
 */
package com.company.product.api.services.util.expert.localization.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The keys and values of a localization file, in the same order.
 */
@Data
@Accessors(chain = true)
public class LocalizationFileContentDto {

    private List<String> keys;

    private List<String> values;
}
