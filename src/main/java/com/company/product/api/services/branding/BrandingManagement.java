/*
 * Contract with a single call that returns the branding holder; unlike the other management
 * interfaces here, it declares no checked exception.
 */
package com.company.product.api.services.branding;

import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;

/**
 * Remoting API of the BrandingManagement action: a tenant's branding configuration, which the
 * MSP side reads through a remote call of getConfiguration.
 */
public interface BrandingManagement {

    BrandingInfoHolderDto getConfiguration();
}
