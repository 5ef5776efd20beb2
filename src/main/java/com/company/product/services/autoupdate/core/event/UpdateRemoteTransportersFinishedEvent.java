/*
 * Event reporting that updating remote transporters finished. It keeps the successful hosts and
 * the total for its getters, and the description shows how many succeeded out of the total and the
 * time spent.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(uuid = "4E81952DA99F4737BC219B4B4E9D15FB", id = "autoupdate.update.remote.transporters.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class UpdateRemoteTransportersFinishedEvent extends AbstractEvent {

    private final Integer transporterTotal;
    private final List<TransporterHost> successfulList;

    public UpdateRemoteTransportersFinishedEvent(List<TransporterHost> successfulList, Integer total, int secondsSpent) {
        super();
        // The list is kept as given, not copied, so later changes by the caller show through
        // getSuccessfulList.
        this.successfulList = successfulList;
        this.transporterTotal = total;
        setL7Title("autoupdate.event.update.remote.transporters.finished.title");
        // successfulList must not be null, since its size is read here. For example, 3 successful
        // of 5 total after 90 seconds yields the arguments 3, 5 and the prettySeconds text for 90.
        setL7Description("autoupdate.event.update.remote.transporters.finished.text", successfulList.size(), total, RenderingUtils.prettySeconds(secondsSpent));
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public List<TransporterHost> getSuccessfulList() {
        return successfulList;
    }

}
