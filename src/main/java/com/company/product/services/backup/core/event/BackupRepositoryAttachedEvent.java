/*
 * Records that a backup repository was attached. The title comes from a fixed key, and the
 * description carries the repository name and the attach time formatted by prettySeconds. lParam
 * holds the repository id, and rParam the backup-repository resource type id, through
 * ParameterAware.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(id = "br.attached",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
    uuid = "8A9E9EEF3D124DDD013D1264A5AD0005")
public class BackupRepositoryAttachedEvent extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // Static copy of the backup-repository type id, computed once at class load; this class extends
  // AbstractEvent directly, not AbstractRepositoryEvent.
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  // br must be non-null, and secondsSpent is given in whole seconds.
  public BackupRepositoryAttachedEvent(BackupRepository br, int secondsSpent) {
    setL7Title("event.br.attached.title");
    setL7Description("event.br.attached.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
    lParam = br.getId();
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
