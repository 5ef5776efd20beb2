/*
 * Non-transient error event about a transporter host, with warning or error severity. Its
 * localized title and description carry the host name, and the description also carries the
 * failure reason. Through ParameterAware it exposes the host id as the L parameter and the
 * transporter resource type uuid as the R parameter.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A032F5BC34D4366A11543119D94B125",
             id = "pvma1",
             isTransient = false,
             supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventErrorPvma1 extends AbstractEvent implements ParameterAware {

    private Long                  lParam;
    // Static, so every instance reports the same transporter type uuid, computed once when the
    // class loads.
    private static Long           rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventErrorPvma1(TransporterHost th, String reason) {
        setL7Title("notification.error.pvma1.title", th.getName());
        setL7Description("notification.error.pvma1.text", th.getName(), reason);
        // The host id lets the event be linked back to the specific transporter.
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
}
