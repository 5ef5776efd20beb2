/*
 * Builds a non-transient transporter event whose title and description keys depend on the host
 * type. VMAGENT hosts get the node keys, VMWARE_IO_FILTER_DAEMON hosts get the io.filter.daemon
 * keys, and every other type keeps the default tr keys. In each case the title has no arguments
 * and the description takes the host name. The host id and the class-wide transporter type UUID
 * are exposed through ParameterAware.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D922DD0ED0004", id = "transporter.update.started", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterUpdateStartedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam;

    public TransporterUpdateStartedEvent(TransporterHost th) {
        boolean isVmAgent = th.getType() == TransporterHost.TYPE.VMAGENT;
        boolean isVmwareIoFilterDaemon = th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON;
        // These defaults apply to any type other than the two checked below, including a null
        // type, since both comparisons are then false.
        String titleKey = "event.tr.update.started.title";
        String descriptionKey = "event.tr.update.started.text";

        // A single type value cannot make both flags true, so the order of this if and else-if
        // does not change the chosen keys.
        if (isVmAgent) {
            titleKey = "event.node.update.started.title";
            descriptionKey = "event.node.update.started.text";
        } else if (isVmwareIoFilterDaemon) {
            titleKey = "event.io.filter.daemon.update.started.title";
            descriptionKey = "event.io.filter.daemon.update.started.text";
        }

        setL7Title(titleKey);
        setL7Description(descriptionKey,
                th.getName()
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
