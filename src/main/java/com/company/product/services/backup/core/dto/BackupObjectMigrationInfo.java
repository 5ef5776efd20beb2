/*
 * Bundles the repository, one backup object, its savepoints and a map of progress values keyed by
 * Long into one mutable holder. The chained Lombok setters return the instance, so the fields can
 * be filled in one expression.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectMigrationInfo {
  private BackupRepository backupRepository;
  private BackupObject backupObject;
  private List<Savepoint> savepointList;
  /**
   * Nothing in this class checks that the keys here match the entries of savepointList; keeping
   * them consistent is left to the code that fills it.
   */
  private Map<Long, Integer> savepointProgresses;
}
