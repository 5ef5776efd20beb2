/*
 * Base class for job-object actions that supplies shared services, an activity type that drives
 * event descriptions, stop-state tracking and checks run before an action does its work. The
 * assert methods reject an unsupported job or source with a JobRunnerException carrying a
 * localized message. Stop state comes from a StopListener injected through setStopListener, and
 * getPluginStopListener exposes the same check to plugin code. Other helpers read per-run state
 * kept on the job-object context or its parent job context, such as storage-snapshot and
 * federated-backup state, to decide how an object is processed.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobObjectAction implements JobObjectAction {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected LicensingService licensingService;

    /**
     * Set by setStopListener; isStopped and the plugin listener read it at call time, so it must
     * be set before either is used.
     */
    private StopListener stopListener;

    /**
     * Activity this action reports under; describe passes it to the event rendering service, so it
     * should be set through setActivityType before describe is called.
     */
    protected EventConstants.ACTIVITY activity;

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    /**
     * Logs the received message at info level, prefixed with the job object's source info and
     * tagged with the concrete action class name.
     */
    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
        alerter.l7info(Options.prefixedBy(context.getSrcInfo()), "services.jobrunner.jo.action.message.received", message, getClass().getSimpleName());
    }

    @Override
    public void configure(Object configuration) {
    }

    public JobTypeDescriptor describe(Job job) {
        return describe(job, null);
    }

    /**
     * Builds the descriptor from the current activity and the job's hypervisor type; the
     * one-argument overload passes null for sourceVid.
     */
    public JobTypeDescriptor describe(Job job, String sourceVid) {
        return eventRenderingService.describe(this.activity, job.getHvType(), sourceVid);
    }

    /**
     * Raises the event as an error alarm under the job-execution source; notification differs only
     * in raising it as a warning.
     */
    public <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public <T extends BasicEvent & JobAware> void notification(T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public boolean isStopped() {
        return stopListener.isStopped();
    }

    /**
     * Resolves the type from the source vid and throws unless that exact type is in the set; an
     * empty set rejects every source.
     */
    protected void assertSupportedSourceType(SourceObject sourceObject, Set<HasTypeId> supportedJobObjectTypes) throws JobRunnerException {
        TypeInfo sourceTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid());
        if (!supportedJobObjectTypes.contains(sourceTypeInfo.getType()))
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.source.not.supported"));
    }

    /**
     * Passes as soon as the source vid belongs to any one of the given type classes; with no type
     * classes the loop never returns early, so it always throws.
     */
    protected void assertSupportedSourceTypeClass(SourceObject sourceObject, InventoryTypeProvider.TYPE_CLASS... typeClasses) throws JobRunnerException {
        for (InventoryTypeProvider.TYPE_CLASS typeClass : typeClasses) {
            if (InventoryTypeService.isTypeClass(sourceObject.getSourceVid(), typeClass)) {
                return;
            }
        }
        throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.source.not.supported"));
    }

    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobType) throws JobRunnerException {
        if (!supportedJobType.contains(job.getType())) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    protected void assertIsVm(String vid) throws JobRunnerException {
        if (!InventoryTypeService.isVm(vid))
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.not.vm"));
    }

    @Override
    public void stop() {
    }

    @Override
    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * Returns a reference to isStopped rather than to the current listener, so a listener replaced
     * later through setStopListener is still consulted on each check.
     */
    public JobStopListener getPluginStopListener() {
        AbstractJobObjectAction that = this;
        return that::isStopped;
    }

    /**
     * Reads the storage-snapshot state from the parent job context, whose map is keyed by source
     * vid. Returns null when there is no such state, no VM map, or no entry for this object's vid;
     * isUsedStorageSnapshot treats any null as not using a snapshot.
     */
    protected StorageSnapshotVmInfo getStorageSnapshotVmInfo(JobObjectRunContext jobObjectRunContext) {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
        if (storageSnapshotInfo != null && storageSnapshotInfo.getVms() != null) {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            String sourceVid = sourceObject.getSourceVid();
            return storageSnapshotInfo.getVms().get(sourceVid);
        }
        return null;
    }

    protected boolean isUsedStorageSnapshot(JobObjectRunContext jobObjectRunContext) {
        return getStorageSnapshotVmInfo(jobObjectRunContext) != null;
    }

    /**
     * Evaluates inside gr.readAndReturn on the VM reattached through gr. The result is true only
     * when that VM is DiscoveryItemAware and its discovery item reports a proxy transporter; any
     * other VM yields false.
     */
    protected boolean isSkipForDirectConnect(VirtualMachine vm) throws Exception {
        return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean skip = false;
                VirtualMachine localVm = gr.reattach(vm);
                if (localVm instanceof DiscoveryItemAware) {
                    skip = ((DiscoveryItemAware) localVm).getDiscoveryItem().hasProxyTransporter();
                }
                return (T) skip;
            }
        });
    }

    /**
     * Loads the inventory object for the identifiable's vid and reads the template flag from a
     * VirtualMachine or a BackupObject. Any other type, and also a null lookup result since
     * instanceof is false for null, throws FeatureNotSupportedException.
     */
    protected boolean skipForVmTemplate(Identifiable identifiable) {
        Identifiable object = InventoryUtils.get(gr, InventoryTypeService.toVid(identifiable));
        if (object instanceof VirtualMachine) {
            return ((VirtualMachine) object).isVmTemplate();
        } else if (object instanceof BackupObject) {
            return ((BackupObject) object).isVmTemplate();
        } else {
            throw new FeatureNotSupportedException("Unsupported source");
        }
    }

    /**
     * Jobs that are not tape-backup recoveries pass; a tape-backup recovery passes only when its
     * target is a VM.
     */
    protected void assertSupportedRecoveryTapeBackupToVmJob(Job job) throws JobRunnerException {
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    /**
     * Federated backup state on this job-object context takes precedence: when present, its target
     * repository's vid is returned, otherwise the source object's own target storage vid.
     */
    protected String getTargetStorageVid(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState backupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        if (backupState != null) {
            return InventoryTypeService.toVid(backupState.getTargetRepository());
        } else {
            return jobObjectRunContext.getSourceObject().getTargetStorageVid();
        }
    }

}
