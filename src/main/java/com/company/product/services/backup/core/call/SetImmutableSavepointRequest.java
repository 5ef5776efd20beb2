/*
 * Immutable data for making a backup object's savepoint immutable, carrying the source savepoint's
 * immutable date and a minute count. The constructor takes all four values in declaration order.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.joda.time.DateTime;

@AllArgsConstructor
@Data
public class SetImmutableSavepointRequest {
    private final BackupObject backupObject;
    private final Savepoint savepoint;
    private final DateTime sourceSavepointImmutableDate;
    private final Integer immutableMinutes;
}
