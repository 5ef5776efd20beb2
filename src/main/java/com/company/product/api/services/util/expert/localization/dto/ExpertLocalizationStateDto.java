/*
 * Wraps the list of ExpertLocalizationModuleShortDto summaries so they can be passed as one
 * object.
 */
package com.company.product.api.services.util.expert.localization.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The installed localization modules.
 */
@Data
@Accessors(chain = true)
public class ExpertLocalizationStateDto {

    private List<ExpertLocalizationModuleShortDto> localizationModules;
}
