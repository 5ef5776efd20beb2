/*
 * Builds a persistent event for a self-backup process that was stopped, holding the process UUID
 * and the target repositories. Unlike the finished event, its description reports only how many
 * targets there were, not their names, together with the elapsed time.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(uuid = "BA01AF7EAC754F1780A76F94299BFE9B", id = "sbk.backup.stopped", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class BackupSystemStoppedEvent extends AbstractEvent {

    private String processUuid;
    private List<BackupRepository> targets;

    // targets must be non-null, because size() is called on it here and a null list throws
    // NullPointerException while the event is being built.
    public BackupSystemStoppedEvent(String processUuid, List<BackupRepository> targets, int secondsSpent) {
        this.processUuid = processUuid;
        this.targets = targets;
        setL7Title("selfbackup.event.stopped.title");
        setL7Description("selfbackup.event.stopped.text", targets.size(), RenderingUtils.prettySeconds(secondsSpent));
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }
}
