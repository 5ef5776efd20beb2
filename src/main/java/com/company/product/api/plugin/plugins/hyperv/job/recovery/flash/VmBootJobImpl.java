/*
 * Carries the settings of one flash boot, VM verification or teardown. It has Lombok getters that
 * meet VmBootJob, chained setters, and a hand-written getBackupObject over the uuid field. It also
 * holds the transporters, the disk and network mapping, the savepoint uuid, and the screenshot
 * verification, MAC and recovery type options.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The flash boot or VM verification job that the program hands to the Hyper-V plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmBootJobImpl implements VmBootJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    /**
     * Lombok makes getBackupObjectUuid from this field, so getBackupObject below is written by
     * hand to give the interface its name.
     */
    private String backupObjectUuid;
    private JobObjectInfo targetVm;
    private FlashBootMappingInfo mappingInfo;
    private String targetVmName;
    private String savepointUuid;
    /**
     * Primitive here, so Lombok's getter is isPowerVmOn as VmBootJob declares; destroy below works
     * the same way.
     */
    private boolean powerVmOn;
    private boolean screenshotVerification;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean destroy;
    private String formattedJobStartDate;
    private TransporterHostInfo proxyTransporter;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    /**
     * The uuid of the backup object the VM runs from.
     */
    @Override
    public String getBackupObject() {
        return backupObjectUuid;
    }

    @Override
    public String toString() {
        return "VmBootJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
