/*
 * Plain data holder: Lombok @Data gives getters, setters, equals, hashCode and toString, and the
 * setters chain. Every value, colors and opacities included, is a string, so no format or range is
 * checked here.
 */
package com.company.product.services.branding.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The branding of the product: its images (paths), names, contacts and colors.
 */
@Data
@Accessors(chain = true)
public class BrandingInfo {

    /**
     * The image fields hold file paths, not image data.
     */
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
