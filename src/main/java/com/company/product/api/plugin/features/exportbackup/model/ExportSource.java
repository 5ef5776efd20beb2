/*
 * Mutable data holder that names the savepoint to export and what is needed to read it. Lombok
 * supplies getters, chainable setters and toString. The implicit no-argument constructor leaves
 * every field null.
 */
package com.company.product.api.plugin.features.exportbackup.model;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The savepoint to export: the repository and backup it is in, the hypervisor the backup was
 * made from, the disks to export and the encryption of the backup.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExportSource {

    /**
     * The repository that holds the backup named by backupUuid.
     */
    private PluginBackupRepository br;
    private String backupUuid;
    private PluginConstants.HV_TYPE backupHvType;
    private String savepointUuid;
    private List<String> diskIdentifiers;
    /**
     * Uses the same type as FlrOpenRequest, so both features describe backup encryption the same
     * way.
     */
    private BackupEncryptionInfo backupEncryptionInfo;
}
