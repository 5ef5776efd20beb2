/*
 * Flat holder of product metadata strings and one boxed releaseDate. The all-args constructor
 * takes all 21 fields in declaration order, so inserting or reordering a field shifts every
 * positional argument at each call site, and two adjacent String arguments could be swapped
 * without a compile error.
 */
package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The product's version, links and contacts, in the order of its constructor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ProductVersionResponseDto {

    private String websiteUrl;
    private String supportEmail;
    private String salesEmail;
    private String productUuid;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String supportChatUrl;
    private String privacyPolicyUrl;
    private String productPricingUrl;
    private String phone;
    private String supportUrl;
    private String company;
    private String productName;
    private String version;
    private String shortVersion;
    private String build;
    private String copyright;
    /**
     * A boxed Long, not a date type; this class fixes no unit for it.
     */
    private Long releaseDate;
    private String knowledgeBaseUrl;
    private String productAcronymName;
    private String productSupportPackageUploadUrl;
}
