package com.company.product.api.plugin.factory.services;

/**
 * The program's settings as a plugin is given them through Plugin.setSettingsService.
 */
public interface SettingsService {
}
