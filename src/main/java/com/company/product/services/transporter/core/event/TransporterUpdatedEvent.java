/*
 * Builds the persistent transporter-updated event. The constructor picks localization keys for the
 * title and description from the host's type, fills the description with the host name and the
 * formatted update duration, and keeps the host and its id. The left parameter identifies the
 * updated host, and the right parameter is the shared transporter resource type id, both exposed
 * through ParameterAware.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid="8A8A9E9EEF3D922965013D922C67500002", id="transporter.updated", isTransient=false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class TransporterUpdatedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Shared by every instance and computed once, when the class is loaded.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    private TransporterHost transporterHost;


    public TransporterUpdatedEvent(TransporterHost th, int secondsSpent) {

        boolean isVmAgent = th.getType() == TransporterHost.TYPE.VMAGENT;
        boolean isVmwareIoFilterDaemon = th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON;

        String titleKey = "event.tr.updated.title";
        String descriptionKey = "event.tr.updated.text";

        // Agent hosts get the node keys and IO filter daemons get their own keys; every other type
        // keeps the transporter keys set above.
        if (isVmAgent) {
            titleKey = "event.node.updated.title";
            descriptionKey = "event.node.updated.text";
        } else if (isVmwareIoFilterDaemon) {
            titleKey = "event.io.filter.daemon.updated.title";
            descriptionKey = "event.io.filter.daemon.updated.text";
        }

        setL7Title(titleKey);
        setL7Description(descriptionKey, th.getName(), RenderingUtils.prettySeconds(secondsSpent));

        lParam = th.getId();
        this.transporterHost = th;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }


}
