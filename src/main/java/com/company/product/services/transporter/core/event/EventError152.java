/*
 * Reports that a transporter's certificate is not yet valid. The title and text name the
 * transporter and the date the certificate starts to apply, and the transporter id and type uuid
 * are exposed as parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.joda.time.DateTime;

/**
 * The certificate of a transporter is not valid yet: it becomes valid on the given date.
 */
@EventObject(uuid = "0F87BEF9C2975CB0EDCF0DCBD5E392FF", id = "error152", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError152 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Unlike the host-based events, the text takes the name and the notBefore DateTime object
    // itself rather than a formatted string. th must be non-null because its getters run first.
    public EventError152(TransporterHost th, DateTime notBefore) {
        setL7Title("notification.error152.title", th.getName());
        setL7Description("notification.error152.text", th.getName(), notBefore);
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
