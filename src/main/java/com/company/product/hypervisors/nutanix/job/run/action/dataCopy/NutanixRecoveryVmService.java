/*
 * Builds the plugin request that runs a Nutanix VM recovery. It reattaches the source object and
 * job execution, converts the source discovery item into plugin host info, and selects the
 * savepoint named by the savepoint vid. It then builds a NIC mapping for failover runs that need
 * one, fills a VmRecoveryJobImpl, and wraps it with the caller's listeners, freshly built
 * volatile-object and event listeners, and a lock service. It also tells the base class which job
 * state marks a finished recovery.
 */
package com.company.product.hypervisors.nutanix.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * gr, savepointService, dataCopyProcessingService, volatileObjectService, runAsService,
 * integrationLocatorService, alerter and lockService are not declared here and so come from
 * AbstractRecoveryVmService.
 */
@Service
public class NutanixRecoveryVmService extends AbstractRecoveryVmService {

    @Autowired
    private NutanixPluginDtoHelperService pluginDtoHelperService;
    @Autowired
    private NetworkService networkService;

    /**
     * The qualifier selects the Nutanix resolver bean, which is handed to the NIC mapping builders
     * below.
     */
    @Autowired
    @Qualifier(value = "NutanixRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Only instances of VmRecoveryFinishedJobStateInfo count as a finished recovery.
     */
    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
        return jobState instanceof VmRecoveryFinishedJobStateInfo;
    }

    /**
     * The progress, custom state and stop listeners are passed through unchanged; any exception
     * from the lookups or helpers goes to the caller.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution, SourceObject sourceObject, VirtualMachine sourceItem, String savePointVid, String targetName, VirtualMachine sourceItemOfReplicationJob, boolean isNetworkTestMode, JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
        // The reattached instances replace the parameters, so every later read, including getJob,
        // uses them.
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        Job job = jobExecution.getJob();

        VmRecoveryJobImpl vRecoverJob = new VmRecoveryJobImpl();

        NutanixDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        NutanixHypervisorHostInfo sourceHostInfo = pluginDtoHelperService.toPluginType(sourceDi);
        // fromVid may return null, in which case selectSavepoint gets a null savepoint id;
        // otherwise the second element of the pair is used as the id.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        //create nic mapping
        Map<String, String> vnicMapping = Collections.emptyMap();
        // A mapping is built only when the job's network mapping mode is ALWAYS and a replication
        // source VM is given; otherwise the empty map is used. Candidate target networks are those
        // of the recovered VM's discovery item.
        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {
            List<Network> availableTargetNetworks = networkService.getByDiscoveryItem(sourceItem.getDiscoveryItem());

            // Test mode uses the test-mode variant of the failover mapping; both get the same
            // options, VMs, resolver and networks.
            if (isNetworkTestMode) {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(
                        job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            } else {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(
                        job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            }
        }
        VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

        // The start time is moved into the job's resolved timezone, and that one value feeds both
        // the start date and its formatted English string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // Each call gets a new random UUID; the recovered VM is left powered off and keeps its MAC
        // addresses. The savepoint UUID comes from the selection result, not from the vid.
        vRecoverJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceHostInfo(sourceHostInfo)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setLastSavepointUuid(sourceItem.getLastSavepointUuid())
                .setPowerVmOn(false)
                .setGenerateMac(false)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));

        // The source object's custom state is handed to the plugin job.
        vRecoverJob.setCustomState(sourceObject.getCustomState());

        // The listeners and the lock service all act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, null, null, activity);
        PluginEventListener jel = new NutanixJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject, null, null, targetName, null, null);

        // Locks taken by the plugin are owned by the job, with the recovery-run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        // The request bundles the job with all listeners and the lock service; the caller gets it
        // back unsent.
        return new ExecuteJobRequest()
                .setJob(vRecoverJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }
}
