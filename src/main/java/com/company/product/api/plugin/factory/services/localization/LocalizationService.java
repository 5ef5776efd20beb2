package com.company.product.api.plugin.factory.services.localization;

/**
 * Localization that the program hands to a plugin through Plugin.setLocalizationService.
 */
public interface LocalizationService {
}
