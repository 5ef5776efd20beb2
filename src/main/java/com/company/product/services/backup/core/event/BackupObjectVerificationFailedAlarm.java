/*
 * Records a failed verification of a backup object as a unique, persisted alarm. The description
 * contains the object name, the elapsed time and a reason taken from the Throwable. The repository
 * id goes to lParam, and the caller's uuid is kept for its Lombok getter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import lombok.Getter;

@Getter
@EventObject(id = "bo.verification.failed",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EB53A3021E1013A302D57940073")
public class BackupObjectVerificationFailedAlarm extends AbstractRepositoryEvent {

  private String uuid;

  public BackupObjectVerificationFailedAlarm(BackupRepository br, BackupObject bo, Throwable t, int secondsSpent, String uuid) {
    setL7Title("event.bo.verification.failed.title");
    setL7Description("event.bo.verification.failed.text",
        bo.getName(),
        RenderingUtils.prettySeconds(secondsSpent),
        getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
    lParam = br.getId();
    this.uuid = uuid;
  }
}
