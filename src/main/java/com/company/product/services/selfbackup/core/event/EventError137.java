/*
 * Error event for a repository skipped by the self backup. It names the repository in the title
 * and text, and carries its id and the backup repository type uuid as parameters.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The self backup skipped a repository that is detached (and was not powered off on purpose).
 */
@EventObject(uuid = "F784EC97C17762F7201245146917A96D", id = "error137", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError137 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Unlike EventError136, br must not be null: its name and id are read with no check.
    public EventError137(BackupRepository br) {
        setL7Title("notification.error137.title", br.getName());
        setL7Description("notification.error137.text", br.getName());
        // Together, lParam and rParam point at the repository: its id plus the backup repository
        // resource type.
        lParam = br.getId();
        rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
