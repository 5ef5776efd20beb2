/*
 * Marks the end of attaching a backup repository as a transient, silent event. It carries the
 * repository object itself rather than its id. No title or description is set here, unlike the
 * other repository events.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@Getter
@EventObject(id = "br.attaching.finish",
    isTransient = true,
    isSilent = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
    uuid = "2462B993FEB542EFA2F09D2008C4103F")
public class BackupRepositoryAttachingFinishEvent extends AbstractEvent {

  // The repository reference is held as passed and returned by the Lombok getter.
  private BackupRepository br;

  public BackupRepositoryAttachingFinishEvent(BackupRepository br) {
    this.br = br;
  }
}
