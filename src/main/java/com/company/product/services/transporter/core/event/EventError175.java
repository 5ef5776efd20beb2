/*
 * Defines a non-transient, unique and critical transporter event whose title and description are
 * localized keys filled from a TransporterHost. The constructor picks a type label from isVmAgent,
 * agent or transporter, and passes it to both texts. The title also gets the host name and the
 * description the host address, and then the host id is stored. Through ParameterAware the event
 * exposes that host id and a transporter type UUID that is shared by the whole class.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "210316306CF111EAAB120800200C9A66", id = "error175", isTransient = false, unique = true, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError175 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Shared by every instance. The static block assigns it when the class initializes, so it is
    // set before any constructor runs.
    private static Long rParam;

    public EventError175(TransporterHost th) {
        setL7Title("notification.error175.title", th.getName(),
                th.isVmAgent() ? Lang.get("common.type.agent") : Lang.get("common.type.transporter"));
        setL7Description("notification.error175.text",
                th.isVmAgent() ? Lang.get("common.type.agent") : Lang.get("common.type.transporter") ,
                th.getHost());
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
