/*
 * Builds a non-transient transporter event with id transporter.powered.on. The title key is used
 * without arguments, and the description gets the host name and the seconds value rendered as text
 * by RenderingUtils.prettySeconds. Through ParameterAware it exposes the host id recorded in the
 * constructor and the class-wide transporter type UUID.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A8A9E9EEF3D922965013D922C67500235", id = "transporter.powered.on", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterPoweredOnEvent extends AbstractEvent implements ParameterAware {


    private Long lParam;

    private static Long rParam;

    // Only the formatted text of secondsSpent is kept, and the host is read for its name and id.
    public TransporterPoweredOnEvent(TransporterHost th, int secondsSpent) {
        setL7Title("event.tr.powered.on.title");
        setL7Description("event.tr.powered.on.text",
                th.getName(),
                RenderingUtils.prettySeconds(secondsSpent)
        );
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
