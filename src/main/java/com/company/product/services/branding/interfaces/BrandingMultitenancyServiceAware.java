package com.company.product.services.branding.interfaces;

import com.company.product.services.branding.core.model.BrandingInfo;

/**
 * Provides product branding information from services.
 */
public interface BrandingMultitenancyServiceAware {

    /**
     * @return web settings
     */
    BrandingInfo getWebSettings();

    /**
     * @return full product name based on provided acronym flag
     */
    String getFullProductName(boolean addAcronym);
}
