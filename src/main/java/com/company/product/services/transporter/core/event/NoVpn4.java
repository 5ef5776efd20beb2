/*
 * Builds a non-transient, critical transporter event whose title shows the host address. The
 * description repeats that address and adds the product pricing URL and the sales email from the
 * given BrandingResolver. getLParam returns the host id, and getRParam returns the transporter
 * type UUID set once in the static block.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;

@EventObject(
        uuid = "41642BDB234A4ADD9584F706BD48338G",
        id = "novpn4",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {
            PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.WARNING
        }
)
public class NoVpn4 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    // A package-private, non-final field read from VersionService for each new instance. Java runs
    // this initializer after the superclass constructor but before the constructor body, so
    // pricingUrl is already set when the description below uses it.
    String pricingUrl = VersionService.getProductVersion().getProductPricingUrl();

    public NoVpn4(TransporterHost th, BrandingResolver brandingResolver) {
        setL7Title("notification.novpn4.title",
                th.getHost());

        setL7Description("notification.novpn4.text",
                th.getHost(),
                pricingUrl,
                brandingResolver.getProductSalesEmail());

        lParam = th.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    static {
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }
}
