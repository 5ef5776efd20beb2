/*
 * Flat holder of branding values with chained setters, every one of them a String: image paths,
 * titles, contact details and colour settings, each of which may be null.
 */
package com.company.product.api.services.branding.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant's branding as the BrandingManagement action hands it over: image paths, titles,
 * contacts and colours.
 */
@Data
@Accessors(chain = true)
public class BrandingInfoHolderDto {

    private String bookmarkIconPath;
    private String logoPath;
    private String bgPath;
    private String footerLogoPath;
    private String tenantLogoPath;
    private String productTitle;
    private String companyTitle;
    private String websiteUrl;
    private String contactEmail;
    private String supportEmail;
    private String contactPhone;
    /**
     * Colours and opacities are strings as well, so this class neither parses them nor checks
     * their range.
     */
    private String headerFooterColor;
    private String headerFooterOpacity;
    private String mainBodyColor;
    private String mainBodyOpacity;
    private String navBgColor;
    private String navActiveItemBgColor;
    private String navActiveItemColor;
    private String navActiveAccentBgColor;
    private String navItemColor;
}
