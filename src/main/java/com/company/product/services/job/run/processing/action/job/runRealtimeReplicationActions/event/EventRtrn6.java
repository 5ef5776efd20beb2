/*
 * Builds a critical, non-transient job event about a transporter host, shaped like EventRtrn5 but
 * with its own keys and identifiers. It exposes the host's id and the transporter resource type
 * uuid through ParameterAware. The description key takes no arguments.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "FE10BB6EDBA248F88BF66C3353A0D3B7",
        id = "error.rtrn6.rtr.job",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtrn6 extends AbstractJobEvent implements ParameterAware {

    // Set per instance from the host given to the constructor.
    private Long lParam;
    // Static, so it is computed once at class load and shared by every instance as the type that
    // goes with lParam.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventRtrn6(TransporterHost transporterHost) {
        setL7Title("vmware.event.real.time.replication.rtrn6.title", transporterHost.getName());
        setL7Description("vmware.event.real.time.replication.rtrn6.text");
        lParam = transporterHost.getId();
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
