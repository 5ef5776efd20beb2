/*
 * Builds a non-transient, unique and critical event about a transporter host from the host's name,
 * address and id. The title key depends on isVmAgent: other hosts use notification.error66.title,
 * agents use the .vmAgent variant. The description always uses the host address. getLParam returns
 * the host id captured at construction, and getRParam returns the transporter type UUID shared by
 * the class.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EF13DB1A634013DB1A634C90000", id = "error66", unique = true, isCritical = true, isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError66 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    public EventError66(TransporterHost th) {
        // Only the title key varies by host kind. Both branches pass the name as the only
        // argument.
        if (!th.isVmAgent()) {
            setL7Title("notification.error66.title", th.getName());
        } else {
            setL7Title("notification.error66.title.vmAgent", th.getName());
        }
        setL7Description("notification.error66.text", th.getHost());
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
