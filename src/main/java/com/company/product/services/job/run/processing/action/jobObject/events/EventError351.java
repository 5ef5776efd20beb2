/*
 * Builds the error351 job notification for a malware scan of a backup that could not run. The
 * title names the scan server and the backup. The description puts a localized reason text, looked
 * up from the enum constant, in front of those two names. No related vids are set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error351". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "68B1D914879D5F559CA1D84232461A60",
        id = "error351",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError351 extends AbstractJobEvent {

    /**
     * Why the malware scan of a backup could not run.
     */
    public enum FAILED_REASON {
        /**
         * Each constant's lower-cased name ends the key for its reason text, so renaming a
         * constant changes which text is looked up.
         */
        SCAN_SERVER_NOT_AVAILABLE,
        MOUNT_DISK_FAILED,
        OS_DISK_NOT_SELECTED
    }

    public EventError351(Job job, FAILED_REASON reason, String scanServerName, String backupName) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error351.title", scanServerName, backupName);
        // For MOUNT_DISK_FAILED the looked-up key is
        // notification.error351.reason.mount_disk_failed. A null reason passes null instead of
        // calling Lang.get.
        setL7Description("notification.error351.text", reason == null ? null : Lang.get("notification.error351.reason." + reason.name().toLowerCase()), scanServerName, backupName);
    }
}
