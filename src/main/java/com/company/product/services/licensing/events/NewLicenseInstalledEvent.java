/*
 * Builds the event for a license installed for a tenant, holding the tenant identifier and the
 * license for readers of the event and showing the license text in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a license was installed for a tenant; the listeners apply what the new license allows.
 */
@EventObject(uuid = "3A5161DA4BAC33589BB23C500A54375B", id = "licensing.new.license.installed", supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NewLicenseInstalledEvent extends AbstractEvent {

    // Set once in the constructor and kept as passed.
    private final String tenantIdentifier;
    private final ProductLicense productLicense;

    public NewLicenseInstalledEvent(String tenantIdentifier, ProductLicense productLicense) {
        this.tenantIdentifier = tenantIdentifier;
        this.productLicense = productLicense;
        setL7Title("notification.licensing.installed.title");
        // String.valueOf uses the license's toString, or the text null for a null license, so a
        // null license does not throw here.
        setL7Description("notification.licensing.installed.text", String.valueOf(productLicense));
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public ProductLicense getProductLicense() {
        return productLicense;
    }
}
