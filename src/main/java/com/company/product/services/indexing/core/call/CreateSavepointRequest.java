/*
 * Mutable request naming the job, index, backup object, repository and savepoint to record, with
 * the indexed data size and per-volume details, filled through chained setters.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

/*
 * SAVEPOINT: Index state identification marker.
 *
 * Carries the parameters needed to identify a savepoint of an index.
 */
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class CreateSavepointRequest {
    /**
     * After the no-args constructor, numbers start at 0 and references at null; equals and
     * hashCode cover every field, including the volume list.
     */
    long jobId;
    String jobName;
    String indexUuid;
    String backupObjectUuid;
    String backupRepositoryUuid;

    long savepointId;
    DateTime savepointCreated;

    long fileIndexingDataSize;

    List<FileIndexingDiskVolumeInfoDto> fileIndexingDiskVolumeInfoDtos;
}
