/*
 * Input of getLocalizationFileContent, which returns a LocalizationFileContentDto. It carries the
 * same identifier and path pair as the download request.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the keys and values of a file of a localization module.
 */
@Data
@Accessors(chain = true)
public class GetLocalizationFileContentRequest {

    private String identifier;

    private String path;
}
