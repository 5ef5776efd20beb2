/*
 * Records that a maintenance action on a backup repository finished. It uses the localized action
 * text from getDescription in the title and the description, and adds the repository name and the
 * formatted elapsed time. The repository id is stored as lParam and the caller's uuid is kept.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import org.thymeleaf.util.StringUtils;

import lombok.Getter;

@Getter
@EventObject(id = "br.maintenance.finished",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EF43ECBBE83013ECBC843390001")
public class BackupRepositoryMaintenanceFinishedEvent extends AbstractRepositoryEvent {

  private String uuid;

  public BackupRepositoryMaintenanceFinishedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
    // The title uses the action text unchanged, while the description's first argument is the same
    // text with its first letter uppercased.
    final String actionText = getDescription(action);
    setL7Title("event.br.maintenance.finished.title", actionText, br.getName());
    setL7Description("event.br.maintenance.finished.text",
        StringUtils.capitalize(actionText),
        br.getName(),
        RenderingUtils.prettySeconds(secondsSpent));
    lParam = br.getId();
    this.uuid = uuid;
  }

}
