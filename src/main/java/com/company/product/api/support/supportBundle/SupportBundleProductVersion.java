/*
 * Product identity, links, contact addresses, version strings and release date for a support
 * bundle. Besides the chained setters, Lombok adds a no-argument constructor and one taking all
 * thirteen fields in declaration order, so reordering the fields reorders that constructor's
 * parameters.
 */
package com.company.product.api.support.supportBundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The product version and contact details written into a support bundle's metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class SupportBundleProductVersion {

    private String websiteUrl;

    private String supportEmail;

    private String salesEmail;

    private String productUuid;

    private String updateCheckUrl;

    private String helpCenterUrl;

    private String company;

    private String productName;

    private String version;

    private String shortVersion;

    private String build;

    private String copyright;

    private Long releaseDate;
}
