/*
 * Static helpers that decide whether an identifier names the default module and that turn
 * identifiers into the folder names of module files.
 */
package com.company.product.services.util.expert.localization.core;

import java.util.Locale;

public final class ExpertLocalizationUtils {

    private ExpertLocalizationUtils() {
    }

    /**
     * True for the built-in default module's identifier, compared ignoring case; false for null.
     */
    public static boolean isDefaultModule(String identifier) {
        return ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER.equalsIgnoreCase(identifier);
    }

    /**
     * The identifier as it names the module's folder beside each UI localization path: lower case,
     * letters, digits, "-" and "_" only. The default module (and no module) gives "", since its
     * files lie in the localization paths themselves.
     */
    public static String toFileString(String identifier) {
        if (identifier == null || identifier.isEmpty() || isDefaultModule(identifier)) {
            return "";
        }
        // Lower-casing uses the root locale so the result does not depend on the server's
        // language: "My Module.v2" gives "mymodulev2".
        return identifier.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
    }
}
