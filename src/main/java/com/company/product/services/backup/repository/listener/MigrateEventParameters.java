/*
 * Immutable holder of the details of one backup migration event, passed as EventParameters when a
 * plugin event is requested. MigratePluginEventIntegration casts it back to this type to read the
 * savepoint, backup object, target storage vid and transporters, and builds a migration error
 * event from them. Interface getters for job, source object, execution and most vids return null,
 * since only the values given to the constructor are held. The savepoint and backup object getters
 * are not part of the interface, so callers reach them only through a cast.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Backup migration event parameters
 *
 */
public class MigrateEventParameters implements EventParameters {
    /**
     * When null, MigratePluginEventIntegration creates no event; its actual repository id picks
     * the source repository.
     */
    protected final Savepoint savepoint;
    protected final BackupObject backupObject;

    /**
     * Reported through getHvType; MigrationPluginEventListener always passes VMWARE.
     */
    protected final CommonConstants.HvType hvType;

    protected final TransporterHost sourceTransporter;
    protected final TransporterHost targetTransporter;

    protected final EventConstants.ACTIVITY activity;
    protected final String targetName;
    /**
     * Null when the shorter constructor is used.
     */
    protected final JobEventRestriction jobEventRestriction;
    /**
     * Looked up through InventoryUtils when a target-role repository is needed for an event.
     */
    protected final String targetStorageVid;

    public MigrateEventParameters(CommonConstants.HvType hvType, Savepoint savepoint,
            BackupObject backupObject, String targetStorageVid,
            TransporterHost sourceTransporter, TransporterHost targetTransporter,
            EventConstants.ACTIVITY activity, String targetName) {
        // Delegates with no job event restriction.
        this(hvType, savepoint, backupObject, targetStorageVid, sourceTransporter, targetTransporter,
                activity, targetName, null);
    }

    public MigrateEventParameters(CommonConstants.HvType hvType, Savepoint savepoint,
            BackupObject backupObject, String targetStorageVid,
            TransporterHost sourceTransporter, TransporterHost targetTransporter,
            EventConstants.ACTIVITY activity, String targetName,
            JobEventRestriction jobEventRestriction) {
        this.hvType = hvType;
        this.targetStorageVid = targetStorageVid;
        this.savepoint = savepoint;
        this.backupObject = backupObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;
    }

    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return activity;
    }

    @Override
    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    @Override
    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public SourceObject getSourceObject() {
        return null;
    }

    @Override
    public JobExecution getJobExecution() {
        return null;
    }

    @Override
    public String getSourceVid() {
        return null;
    }

    @Override
    public String getTargetVid() {
        return null;
    }

    @Override
    public String getTargetCurrentName() {
        return null;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getResolvedTargetName() {
        return null;
    }

    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public String getSourceStorageVid() {
        return null;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @Override
    public JobEventRestriction getJobEventRestriction() {
        return jobEventRestriction;
    }

    /**
     * Not an interface method, so it is reachable only after casting to this class.
     */
    public Savepoint getSavepoint() {
        return savepoint;
    }

    public BackupObject getBackupObject() {
        return backupObject;
    }

    @Override
    public String toString() {
        // Prints names of the backup object and transporters instead of whole objects, writing
        // null where one is missing; hvType, savepoint and target storage vid are not printed.
        return "MigrateEventParameters{" +
                ", BackupObject=" + (backupObject == null ? null : backupObject.getName()) +
                ", sourceTransporter=" + (sourceTransporter == null ? null :
                sourceTransporter.getName()) +
                ", targetTransporter=" + (targetTransporter == null ? null :
                targetTransporter.getName()) +
                ", activity=" + activity +
                ", targetName=" + targetName +
                ", jobEventRestriction=" + jobEventRestriction +
                '}';
    }
}
