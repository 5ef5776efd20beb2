/*
 * Holds the source savepoint and backup identifiers and the target job, savepoint and backup
 * identifiers for an index clone; setters return the instance, so it is filled by chaining them
 * after no-args construction.
 */
package com.company.product.services.indexing.core.call;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class CloneIndexRequest {
    /**
     * Unset ids stay 0; unset strings and dates stay null.
     */
    long targetJobId;
    String targetJobName;
    String vmName;
    DateTime targetSavepointCreated;

    long targetSavepointId;
    long sourceSavepointId;

    String sourceBackupRepositoryUuid;
    String sourceBackupObjectUuid;
    String targetBackupRepositoryUuid;
    String targetBackupObjectUuid;
}
