/*
 * Bundles the inputs for downloading a self backup: the repository, the backup and savepoint
 * UUIDs, the local file to write, and a listener for progress.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The Lombok setters return this, so a request can be filled in one chained expression after the
 * no-argument constructor.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class DownloadSelfBackupRequest {

    private BackupRepository backupRepository;
    private String backupUuid;
    private String savepointUuid;
    private File targetFile;

    private ProgressListener progressListener;

}
