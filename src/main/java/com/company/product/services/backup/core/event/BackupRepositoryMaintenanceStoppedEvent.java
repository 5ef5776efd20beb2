/*
 * Records that a maintenance action on a backup repository was stopped. The title and description
 * are built from the localized action text, the repository name and the formatted elapsed time.
 * The description also gets a caller-supplied reason, and the repository id and uuid are kept.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import org.thymeleaf.util.StringUtils;

import lombok.Getter;

@Getter
@EventObject(id = "br.maintenance.stopped",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "2C9094394F2C50DD014F2C50DD3B0000")
public class BackupRepositoryMaintenanceStoppedEvent extends AbstractRepositoryEvent {

  private String uuid;

  public BackupRepositoryMaintenanceStoppedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid, @N String reason) {
    // getDescription throws FeatureNotSupportedException for an action with no case, so
    // construction fails before any text is set.
    final String actionText = getDescription(action);
    setL7Title("event.br.maintenance.stopped.title", actionText, br.getName());
    setL7Description("event.br.maintenance.stopped.text",
        StringUtils.capitalize(actionText),
        br.getName(),
        RenderingUtils.prettySeconds(secondsSpent),
        getReason(reason));
    lParam = br.getId();
    this.uuid = uuid;
  }

}
