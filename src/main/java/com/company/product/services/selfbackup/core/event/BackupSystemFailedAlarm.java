/*
 * Builds a persistent failure alarm for a self-backup process. It keeps the process UUID and fills
 * its localized title and description, passing the pretty-printed elapsed time first and then the
 * reason that the inherited getReason derives from the failure text.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "4E5B8020705A41BAA32508308B6EEEB7", id = "sbk.backup.failed", isTransient = false, unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class BackupSystemFailedAlarm extends AbstractEvent {

    private String processUuid;

    public BackupSystemFailedAlarm(String processUuid, String failureReason, int secondsSpent) {
        this.processUuid = processUuid;
        setL7Title("selfbackup.event.failed.title");
        setL7Description("selfbackup.event.failed.text", RenderingUtils.prettySeconds(secondsSpent), getReason(failureReason));
    }

    public String getProcessUuid() {
        return processUuid;
    }
}
