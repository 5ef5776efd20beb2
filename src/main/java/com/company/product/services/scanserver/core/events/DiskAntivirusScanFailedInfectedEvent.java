/*
 * Defines a persistent event for a disk whose antivirus scan found an infection; it can be raised
 * at info, warning or error severity.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A disk of a backup that the antivirus scan reported as INFECTED (malware detection outside the
 * fail mode): the backup, the disk and the scanner's reason go into the text.
 */
@EventObject(uuid = "899D112FB6E9D5ABE2CB24B1DD449BBA", id = "disk.antivirus.scan.failed.infected", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DiskAntivirusScanFailedInfectedEvent extends AbstractEvent {

    public DiskAntivirusScanFailedInfectedEvent(String backupName, String reason, String diskName) {
        setL7Title("event.disk.antivirus.scan.failed.infected.title", backupName);
        // Arguments go in the order disk, backup, reason, which differs from the constructor's
        // parameter order; the title gets only the backup name.
        setL7Description("event.disk.antivirus.scan.failed.infected.text", diskName, backupName, reason);
    }
}
