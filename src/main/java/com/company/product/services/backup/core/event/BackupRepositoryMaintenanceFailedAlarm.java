/*
 * Records a failed maintenance action on a backup repository as a unique, persisted alarm. The
 * action is turned into localized text by getDescription and appears in both the title and the
 * description, together with the repository name, the elapsed time and a reason from the
 * Throwable.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import org.thymeleaf.util.StringUtils;

import lombok.Getter;

@Getter
@EventObject(id = "br.maintenance.failed",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EB53A3021E1013A302D57940002")
public class BackupRepositoryMaintenanceFailedAlarm extends AbstractRepositoryEvent {

  private String uuid;

  public BackupRepositoryMaintenanceFailedAlarm(BackupRepository br, Throwable t, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
    // The action text is looked up once and reused: it goes into the title as is, and into the
    // description capitalized by Thymeleaf's StringUtils. An action without a case throws before
    // any text is set.
    final String actionText = getDescription(action);
    setL7Title("event.br.maintenance.failed.title", actionText, br.getName());
    setL7Description("event.br.maintenance.failed.text",
        StringUtils.capitalize(actionText),
        br.getName(),
        RenderingUtils.prettySeconds(secondsSpent),
        getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
    lParam = br.getId();
    this.uuid = uuid;
  }

}
