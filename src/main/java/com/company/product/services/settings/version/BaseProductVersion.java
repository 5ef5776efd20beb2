/*
 * Immutable product name and version data. Lombok's @Getter generates a getter for every field,
 * and getBuildNumber adds a numeric view of the build string.
 */
package com.company.product.services.settings.version;

import lombok.Getter;

/**
 * The name and version of the product.
 */
@Getter
public class BaseProductVersion {

    private final String company;
    private final String companyFull;
    private final String productName;
    /**
     * The full version, e.g. "11.1.0.123".
     */
    private final String version;
    /**
     * The version without the build, e.g. "11.1.0".
     */
    private final String shortVersion;
    private final String build;
    /**
     * Epoch milliseconds of the build, may be null.
     */
    private final Long buildTimestamp;
    private final String copyright;

    public BaseProductVersion(String company, String companyFull, String productName, String version, String shortVersion,
                              String build, Long buildTimestamp, String copyright) {
        this.company = company;
        this.companyFull = companyFull;
        this.productName = productName;
        this.version = version;
        this.shortVersion = shortVersion;
        this.build = build;
        this.buildTimestamp = buildTimestamp;
        this.copyright = copyright;
    }

    /**
     * The build as a number, null when it is not one.
     */
    public Integer getBuildNumber() {
        // Trims before parsing, so " 123 " gives 123. Text such as "123a", or a number beyond the
        // int range, throws NumberFormatException and gives null, as does a null build.
        try {
            return build == null ? null : Integer.valueOf(build.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
