/*
 * Input of downloadLocalizationFile, which returns a File; identifier and path locate the file.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for a file of a localization module.
 */
@Data
@Accessors(chain = true)
public class DownloadLocalizationFileContentRequest {

    private String identifier;

    private String path;
}
