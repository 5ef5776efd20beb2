/*
 * Fills product version placeholders in a text with values from the cached ProductVersion.
 */
package com.company.product.services.util.version;

import com.company.product.services.util.version.model.ProductVersion;

/**
 * Puts the product's version into texts such as bundled scripts.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Replaces the tokens ${product.version}, ${product.short.version}, ${product.build},
     * ${product.name} and ${product.company}.
     */
    public static String replaceTokens(String content) {
        // Null in gives null out, and the version is then not loaded.
        if (content == null) {
            return null;
        }
        ProductVersion version = VersionService.getProductVersion();
        // Each token is replaced everywhere it occurs; String.valueOf writes a null field as the
        // text "null".
        return content
                .replace("${product.version}", String.valueOf(version.getVersion()))
                .replace("${product.short.version}", String.valueOf(version.getShortVersion()))
                .replace("${product.build}", String.valueOf(version.getBuild()))
                .replace("${product.name}", String.valueOf(version.getProductName()))
                .replace("${product.company}", String.valueOf(version.getCompany()));
    }
}
