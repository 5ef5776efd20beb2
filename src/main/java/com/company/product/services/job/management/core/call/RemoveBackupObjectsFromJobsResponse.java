/*
 * An immutable result that holds the collection passed to its constructor; an empty collection
 * means no backup object stayed.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The backup objects that stayed because jobs still use them as sources.
 */
@AllArgsConstructor
@Getter
public class RemoveBackupObjectsFromJobsResponse {
    private final Collection<BackupObject> cannotBeRemoved;
}
