/*
 * Error event for a self backup that could not write to one repository, with the repository name
 * and the failure reason in its text. As a ParameterAware event it also carries two numbers: the
 * repository id and the backup repository resource type uuid.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * The self backup could not be written to a repository. The repository may be unknown (null)
 * when the failure came before it was read.
 */
@EventObject(uuid = "6D2AB3EEDFB6D834DE68F93B730D7133", id = "error136", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError136 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError136(@N BackupRepository br, String reason) {
        // With no repository, the localized not-available text is used as the name in both the
        // title and the description.
        String name = br != null ? br.getName() : Lang.get("common.na");
        setL7Title("notification.error136.title", name);
        setL7Description("notification.error136.text", name, getReason(reason));
        // lParam is null when the repository is unknown. rParam is always set, so the resource
        // type is known even without an id.
        lParam = br != null ? br.getId() : null;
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
