/*
 * Records that verification of a backup object finished. The description gives the object name and
 * the elapsed time as formatted by prettySeconds. lParam is set to the repository id, and a
 * caller-supplied uuid is kept alongside.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

@Getter
@EventObject(id = "bo.verification.finished",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EF43ECBBE83013ECBC843390074")
public class BackupObjectVerificationFinishedEvent extends AbstractRepositoryEvent {

  private String uuid;

  public BackupObjectVerificationFinishedEvent(BackupRepository br, BackupObject bo, int secondsSpent, String uuid) {
    setL7Title("event.bo.verification.finished.title");
    setL7Description("event.bo.verification.finished.text", bo.getName(), RenderingUtils.prettySeconds(secondsSpent));
    lParam = br.getId();
    // uuid is stored as given and exposed through the Lombok getter; nothing here checks its
    // format or presence.
    this.uuid = uuid;
  }
}
