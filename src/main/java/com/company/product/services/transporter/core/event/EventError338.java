/*
 * Reports that a transporter added as physical runs another kind of version and is handled as
 * universal. It carries the transporter id and the transporter type uuid as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter added as physical runs a version that is not a physical transporter; it is
 * handled as a universal transporter.
 */
@EventObject(uuid = "FE5B157D6E9D34E4E91D6A52098CC11D", id = "error338", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError338 extends AbstractEvent implements ParameterAware {

    // These are fixed at construction. The annotation here omits unique = true, which the
    // discovery and certificate events set.
    private final Long lParam;
    private final Long rParam;

    // The title takes the name, and the text takes the name, then the host.
    public EventError338(TransporterHost th) {
        setL7Title("notification.error338.title", th.getName());
        setL7Description("notification.error338.text", th.getName(), th.getHost());
        lParam = th.getId();
        rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
