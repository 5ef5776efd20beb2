/*
 * Passed together with the file to ExpertLocalizationManagement.importLocalizationModule.
 */
package com.company.product.api.services.util.expert.localization.call;

/**
 * How a localization module is imported: AUTO keeps a newer installed module, FORCE_UPGRADE
 * replaces it.
 */
public enum IMPORT_MODE {
    AUTO,
    FORCE_UPGRADE
}
