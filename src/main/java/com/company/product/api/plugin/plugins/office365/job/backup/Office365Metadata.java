/*
 * A plain holder for a savepoint's job, retention and encryption values, with Lombok-generated
 * getters, chained setters and toString. Every field is a reference type and stays null until set.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of a Microsoft 365 item: the job, retention and
 * encryption of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class Office365Metadata {

    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    /**
     * A Boolean wrapper, so an unset value is null, and unboxing it throws NullPointerException.
     */
    private Boolean useJobRetention;
    private DateTime copied;
    private String migratedByFederatedRepositoryUuid;
    private BackupEncryptionInfo backupEncryptionInfo;
}
