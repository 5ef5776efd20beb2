/*
 * Records that the export of one backup began, keeping the source object and backup name and
 * setting a fixed title key and a fixed description key that both take those two values.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The export of one backup started; its progress is shown on this event.
 */
@EventObject(uuid = "475ECC16F6A547C684B3CCC9A91AE769", id = "exportbackup.vm.started", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportBackupVmStartedEvent extends AbstractEvent {

    private final String sourceObject;
    private final String boName;

    public ExportBackupVmStartedEvent(String sourceObject, String boName) {
        super();
        this.sourceObject = sourceObject;
        this.boName = boName;
        // Unlike the finished event, neither key depends on a status, so the constructor does no
        // lookup or branching and passes both values unchanged to the title and the description.
        setL7Title("exportbackup.event.vm.started.title", sourceObject, boName);
        setL7Description("exportbackup.event.vm.started.text", sourceObject, boName);
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public String getBoName() {
        return boName;
    }
}
