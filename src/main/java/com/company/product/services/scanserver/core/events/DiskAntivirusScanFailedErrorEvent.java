/*
 * Defines a persistent event for a disk whose antivirus scan ended with an error result; it can be
 * raised at info, warning or error severity.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A disk of a backup that the antivirus scan reported as ERROR (malware detection outside the
 * fail mode): the backup, the disk and the scanner's reason go into the text.
 */
@EventObject(uuid = "B43676ABDD64BE6EC0469B58F884323C", id = "disk.antivirus.scan.failed.error", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DiskAntivirusScanFailedErrorEvent extends AbstractEvent {

    public DiskAntivirusScanFailedErrorEvent(String backupName, String reason, String diskName) {
        setL7Title("event.disk.antivirus.scan.failed.error.title", backupName);
        // Arguments go in the order disk, backup, reason, which differs from the constructor's
        // parameter order; the title gets only the backup name.
        setL7Description("event.disk.antivirus.scan.failed.error.text", diskName, backupName, reason);
    }
}
