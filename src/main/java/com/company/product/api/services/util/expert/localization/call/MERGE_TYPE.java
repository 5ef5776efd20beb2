/*
 * Passed to importLocalizationFile along with the module identifier, path and file.
 */
package com.company.product.api.services.util.expert.localization.call;

/**
 * What an imported localization file is merged with.
 */
public enum MERGE_TYPE {
    WITH_ENGLISH_LOCALIZATION,
    WITH_CURRENT_LOCALIZATION
}
