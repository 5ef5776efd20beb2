/*
 * Holds a list of disk entries plus the job, retention and encryption values for one savepoint.
 * Lombok generates getters, chained setters and toString for both this class and the nested
 * DiskMetadata.
 */
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of a physical machine: its disks and the cores per CPU
 * socket, and the job, retention and encryption of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class PhysicalMetadata {

    /**
     * Null until set; toString prints each DiskMetadata through its own toString.
     */
    private List<DiskMetadata> diskMetadataList;
    /**
     * An Integer wrapper, so an unset value is null rather than 0.
     */
    private Integer coreCountPerSocket;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private Boolean useJobRetention;
    private DateTime copied;
    private String migratedByFederatedRepositoryUuid;
    private BackupEncryptionInfo backupEncryptionInfo;

    /**
     * A disk of the machine: its name (the disk identifier with slashes written as underscores), its
     * controller type, and whether it holds a boot volume.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class DiskMetadata {

        private String name;
        private String controllerType;
        /**
         * Starts as false rather than null, but as a Boolean it can still be set to null. Because
         * it is a wrapper, Lombok names its accessors getIsBoot and setIsBoot.
         */
        private Boolean isBoot = false;
    }
}
