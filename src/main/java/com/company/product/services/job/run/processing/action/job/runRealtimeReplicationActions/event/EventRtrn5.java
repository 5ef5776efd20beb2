/*
 * Builds a critical, non-transient job event about a transporter host and exposes two values
 * through ParameterAware: the host's id and the transporter resource type uuid. The title names
 * the host, and the description key takes no arguments.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "FE11BB6EDBA258F88BF66C3353A0D6B7",
        id = "error.rtrn5.rtr.job",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtrn5 extends AbstractJobEvent implements ParameterAware {

    // Set per instance from the host given to the constructor.
    private Long lParam;
    // Static, so it is computed once when the class loads and shared by every instance, pairing
    // each lParam with the transporter type.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventRtrn5(TransporterHost transporterHost) {
        setL7Title("vmware.event.real.time.replication.rtrn5.title", transporterHost.getName());
        setL7Description("vmware.event.real.time.replication.rtrn5.text");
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
