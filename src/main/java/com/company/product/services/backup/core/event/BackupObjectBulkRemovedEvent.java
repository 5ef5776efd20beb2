/*
 * Records the removal of a batch of backup objects. The title is fixed and the description lists
 * the objects' names. The object ids, the savepoint ids and a flag saying whether this happens
 * before repository removal are kept and exposed through Lombok getters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;

import java.util.List;

import lombok.Getter;

@Getter
@EventObject(id = "bo.bulk.removed",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
    uuid = "8A9E9EB53A2BFDD0013A2C048FF30002")
public class BackupObjectBulkRemovedEvent extends AbstractEvent {

  private List<Long> boIds;
  private List<Long> savepointIdList;
  private boolean beforeRepositoryRemoval;

  public BackupObjectBulkRemovedEvent(List<? extends Identifiable> backupObjects, List<Long> savepointIdList, boolean beforeRepositoryRemoval) {
    setL7Title("event.bo.bulk.removed.title");
    setL7Description("event.bo.bulk.removed.text", CommonUtils.toNamesString(backupObjects));
    // From backupObjects only the ids are kept. The objects themselves are used for the
    // description text and are not stored.
    this.boIds = CommonUtils.extractIdsToList(backupObjects);
    // The list reference is stored exactly as passed in.
    this.savepointIdList = savepointIdList;
    this.beforeRepositoryRemoval = beforeRepositoryRemoval;
  }
}
