/*
 * Builds a persisted alarm for one backup repository. The title and description come from message
 * keys filled with the repository name, and the description also gets
 * AzureConstants.LINK_CONFIGURATION. The repository id becomes lParam, and rParam is the
 * backup-repository resource type id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "abb01",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "7CF73ABE1662452687F3F2D48EEC1DA2")
public class AzureBackupRepositoryHasPageBlobTypeAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // Same value as AbstractRepositoryEvent.rParam; it is declared again here because this class
  // extends AbstractEvent directly.
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  // br must be non-null; its name is read once for the title and once for the description.
  public AzureBackupRepositoryHasPageBlobTypeAlarm(BackupRepository br) {
    setL7Title("event.br.azure.has.page.blob.type.title", br.getName());
    setL7Description("event.br.azure.has.page.blob.type.text", br.getName(), AzureConstants.LINK_CONFIGURATION);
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
