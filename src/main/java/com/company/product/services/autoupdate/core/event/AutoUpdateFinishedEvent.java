/*
 * Event raised when an auto update finishes, recording the time spent and how many transporters
 * were updated out of the total. Lombok's @Getter on the class supplies read access to the three
 * final fields set in the constructor.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

@Getter
@EventObject(uuid = "C65FCB0AE4B74D0180858BAB5334F4DF", id = "autoupdate.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class AutoUpdateFinishedEvent extends AbstractEvent {

    private final int secondsSpent;
    private final int transporterTotal;
    private final int transporterUpdatedCount;

    public AutoUpdateFinishedEvent(int secondsSpent, int transporterTotal, int transporterUpdatedCount) {
        super();
        this.secondsSpent = secondsSpent;
        this.transporterTotal = transporterTotal;
        this.transporterUpdatedCount = transporterUpdatedCount;
        setL7Title("autoupdate.event.finished.title");
        // The counts decide the text. Equal counts, such as 5 of 5, give the plain finished
        // message, while 4 of 5 selects the variant that mentions failed transporters. The seconds
        // are rendered by prettySeconds.
        setL7Description((transporterUpdatedCount == transporterTotal) ? "autoupdate.event.finished.text" : "autoupdate.event.finished.with.failed.transporters.text", RenderingUtils.prettySeconds(secondsSpent));
    }

}
