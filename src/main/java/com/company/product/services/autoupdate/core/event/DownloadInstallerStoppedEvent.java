/*
 * Event reporting that the installer download was stopped. Its only input, the seconds spent, is
 * formatted by prettySeconds into the description and not kept in a field.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "D9BDD9E4B55946BCAD876D8A115CE304", id= "autoupdate.download.installer.stopped", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class DownloadInstallerStoppedEvent extends AbstractEvent {

    // Title and description are both chosen here, so the caller supplies nothing beyond the
    // seconds value.
    public DownloadInstallerStoppedEvent(int secondsSpent) {
        super();
        setL7Title("autoupdate.event.download.installer.stopped.title");
        setL7Description("autoupdate.event.download.installer.stopped.text", RenderingUtils.prettySeconds(secondsSpent));
    }

}
