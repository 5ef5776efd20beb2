/*
 * Maps a language setting to one of the JVM's available locales, ignoring any locale that has a
 * script or a variant.
 */
package com.company.product.services.i18n;

import java.util.Locale;

/**
 * Finds the locale that a language setting names.
 */
public final class LocaleService {

    private LocaleService() {
    }

    /**
     * The available locale that the name stands for, written like "en_US", "en-US" or "de": the
     * locale with the same language and country, else the first one with the same language (its
     * country-less locale first), else null.
     */
    public static Locale findLocaleMatch(String localeName) {
        if (localeName == null || localeName.trim().isEmpty()) {
            return null;
        }
        // Example: " de-at " is trimmed to "de-at" and becomes "de_at", which splits into language
        // "de" and country "AT". Any parts after the second are ignored.
        String[] parts = localeName.trim().replace('-', '_').split("_");
        String language = parts[0].toLowerCase();
        String country = parts.length > 1 ? parts[1].toUpperCase() : "";
        Locale languageOnly = null;
        Locale sameLanguage = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            // Skipping locales with a script or variant means a script-specific or variant locale
            // is never returned.
            if (!locale.getLanguage().equals(language) || !locale.getVariant().isEmpty() || !locale.getScript().isEmpty()) {
                continue;
            }
            // An exact country match returns at once. When no country is given, country is empty,
            // so the first language-only locale returns here and the fallbacks below apply only to
            // names that include a country.
            if (locale.getCountry().equals(country)) {
                return locale;
            }
            if (locale.getCountry().isEmpty()) {
                languageOnly = locale;
            } else if (sameLanguage == null) {
                sameLanguage = locale;
            }
        }
        // Example: for "de_XX", when no locale has that country, the plain de locale is preferred
        // over any de locale with a country.
        return languageOnly != null ? languageOnly : sameLanguage;
    }
}
