/*
 * Carries the inputs of one self-backup upload as a plain mutable bean. Lombok generates getters,
 * chained setters, a no-argument constructor, equals, hashCode and toString from all five fields,
 * so two requests holding equal values compare equal.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writes a self backup file to a repository as the backup with the given uuid, with its metadata.
 * Setters return this, so a request can be built in one chain.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class UploadSelfBackupRequest {

    private BackupRepository backupRepository;
    private String backupUuid;
    private File file;
    private SelfBackupMetadata metadata;

    /**
     * Takes part in equals and hashCode like the other fields, so two requests match only when
     * their listeners' own equals says they match.
     */
    private ProgressListener progressListener;

}
