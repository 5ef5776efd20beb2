/*
 * Builds a persistent event for a finished self-backup process and keeps the process UUID and
 * target repositories for readers. The description joins the target names through CommonUtils and
 * then adds the elapsed time. The targets list is stored by reference and not copied, so later
 * changes made to it by the caller show through getTargets.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(uuid = "1C19E85A4FE24B1999C21009BA2EE97E", id = "sbk.backup.finished", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class BackupSystemFinishedEvent extends AbstractEvent {

    private String processUuid;
    private List<BackupRepository> targets;

    // The localized text under this key receives the repository names first and the formatted
    // duration second, so its placeholders must follow that order.
    public BackupSystemFinishedEvent(String processUuid, List<BackupRepository> targets, int secondsSpent) {
        this.processUuid = processUuid;
        this.targets = targets;
        setL7Title("selfbackup.event.finished.title");
        setL7Description("selfbackup.event.finished.text", CommonUtils.toNamesString(targets), RenderingUtils.prettySeconds(secondsSpent));
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }
}
