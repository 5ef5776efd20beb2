/*
 * Defines a persistent event for a disk whose antivirus scan ended with a warning result; it can
 * be raised at info, warning or error severity.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A disk of a backup that the antivirus scan reported as WARNING (malware detection outside the
 * fail mode): the backup, the disk and the scanner's reason go into the text.
 */
@EventObject(uuid = "1DCF013B4804BF0CB0838C5A22489092", id = "disk.antivirus.scan.failed.warning", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DiskAntivirusScanFailedWarningEvent extends AbstractEvent {

    public DiskAntivirusScanFailedWarningEvent(String backupName, String reason, String diskName) {
        setL7Title("event.disk.antivirus.scan.failed.warning.title", backupName);
        // Arguments go in the order disk, backup, reason, which differs from the constructor's
        // parameter order; the title gets only the backup name.
        setL7Description("event.disk.antivirus.scan.failed.warning.text", diskName, backupName, reason);
    }
}
