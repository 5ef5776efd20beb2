/*
 * Records a failed repair of one backup object in a repository. The description holds the object
 * name and the elapsed time formatted by RenderingUtils.prettySeconds, and the repository id
 * becomes lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(id = "bo.repair.failed",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EB53A3021E1013A3025H1470003")
public class BackupObjectRepairFailedEvent extends AbstractRepositoryEvent {

  // secondsSpent is raw seconds; turning it into readable text is left to prettySeconds.
  public BackupObjectRepairFailedEvent(BackupRepository br, BackupObject backupObject, int secondsSpent) {
    setL7Title("event.bo.repair.failed.title");
    setL7Description("event.bo.repair.failed.text", backupObject.getName(), RenderingUtils.prettySeconds(secondsSpent));
    lParam = br.getId();
  }

  // Returns the same inherited fields that the AbstractRepositoryEvent getters already return.
  @Override
  public Long getLParam() {
    return lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
