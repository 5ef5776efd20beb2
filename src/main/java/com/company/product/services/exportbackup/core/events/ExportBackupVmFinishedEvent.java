/*
 * Records how the export of one backup ended and sets its localized title and description when it
 * is constructed. The title key is fixed and takes the source object and backup name. The
 * description key is chosen by status and also receives the failure reason. The fields only keep
 * the given values for the getters.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The export of one backup ended, with the reason when it failed.
 */
@EventObject(uuid = "8A70BF47CDB546BB88A9B6B3B4AB8729", id = "exportbackup.vm.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportBackupVmFinishedEvent extends AbstractEvent {

    private final String sourceObject;
    private final String boName;
    private final ExportBackupConstants.OPERATION_STATUS status;
    private final String failedReason;

    // failedReason may be null; the field keeps the null, while the description receives an empty
    // string in its place.
    public ExportBackupVmFinishedEvent(String sourceObject, String boName, ExportBackupConstants.OPERATION_STATUS status,
            @N String failedReason) {
        super();
        this.sourceObject = sourceObject;
        this.boName = boName;
        this.status = status;
        this.failedReason = failedReason;
        setL7Title("exportbackup.event.vm.finished.title", sourceObject, boName);
        // status must not be null, because its name is lower-cased into the key: e.g. STOPPED
        // gives exportbackup.event.vm.finished.stopped.text. toLowerCase without an argument uses
        // the default locale.
        setL7Description("exportbackup.event.vm.finished." + status.name().toLowerCase() + ".text", sourceObject, boName,
                failedReason == null ? "" : failedReason);
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public String getBoName() {
        return boName;
    }

    public ExportBackupConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public String getFailedReason() {
        return failedReason;
    }
}
