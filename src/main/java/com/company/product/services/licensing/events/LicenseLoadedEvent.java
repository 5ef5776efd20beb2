/*
 * Builds the event for a license loaded for a tenant, keeping the tenant identifier and the
 * license for readers through the getters and showing the license text in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the license state of a tenant was loaded at start.
 */
@EventObject(uuid = "982182A3446A57F70C44090950DE07C0", id = "licensing.license.loaded", supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseLoadedEvent extends AbstractEvent {

    // Both fields are set once in the constructor and kept as passed.
    private final String tenantIdentifier;
    private final ProductLicense productLicense;

    public LicenseLoadedEvent(String tenantIdentifier, ProductLicense productLicense) {
        this.tenantIdentifier = tenantIdentifier;
        this.productLicense = productLicense;
        setL7Title("notification.licensing.loaded.title");
        // String.valueOf puts the license's toString into the description, or the text null for a
        // null license, so a null license does not throw.
        setL7Description("notification.licensing.loaded.text", String.valueOf(productLicense));
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public ProductLicense getProductLicense() {
        return productLicense;
    }
}
