/*
 * Prepares the ExecuteJobRequest that runs a Hyper-V virtual machine recovery through the plugin,
 * without starting it. preparePluginCall reattaches the source object and job execution, then
 * resolves the source host info and the selected savepoint. It builds an optional vNIC-to-network
 * mapping, fills a VmRecoveryJobImpl, and wires volatile-object, event and lock listeners under a
 * system account. The caller's progress, custom-state and stop listeners are set on the request as
 * given. The inherited services gr, savepointService, dataCopyProcessingService,
 * volatileObjectService, runAsService, integrationLocatorService, alerter and lockService do the
 * lookups and back the listeners.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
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

@Service
public class HypervRecoveryVmService extends AbstractRecoveryVmService
{

    /**
     * Converts the source discovery item and host into the plugin's host description.
     */
    @Autowired
    private HypervPluginDtoHelperService hypervPluginDtoHelperService;

    /**
     * Supplies the candidate networks for NIC mapping, read per host.
     */
    @Autowired
    private NetworkService networkService;

    /**
     * The qualifier selects the Hyper-V mapping resolver that the NIC-mapping helpers receive.
     */
    @Autowired
    @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState)
    {
        // The plugin's finished recovery state is recognised by its type alone.
        return jobState instanceof VmRecoveryFinishedJobStateInfo;
    }

    /**
     * savePointVid may fail to parse, in which case a null savepoint id goes to selectSavepoint.
     * sourceItemOfReplicationJob is the only trigger for NIC mapping, and isNetworkTestMode
     * chooses which mapping variant is used.
     */
    public ExecuteJobRequest preparePluginCall(
            EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution,
            SourceObject sourceObject, VirtualMachine sourceItem,
            String savePointVid, String targetName, VirtualMachine sourceItemOfReplicationJob, boolean isNetworkTestMode,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener
    ) throws Exception
    {
        // The parameters are replaced with their reattached instances, so the job, job options and
        // custom state below are all read from those instances.
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        Job job = jobExecution.getJob();

        VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

        HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        HypervHost sourceHost = sourceItem.getHost();
        HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);

        // fromVid can return null; the ternary then passes a null id rather than dereferencing it.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // network mapping
        Map<String, String> vnicMapping = Collections.emptyMap();
        // A mapping is built only in ALWAYS mode with a replication-job source item. In all other
        // cases the empty map leaves the mapping info without NIC entries.
        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()))
        {
            if (sourceItemOfReplicationJob != null)
            {
                // The candidate target networks are those known for the source host.
                List<Network> availableTargetNetworks = networkService.getByHost(sourceHost);
                if (isNetworkTestMode)
                {
                    vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(
                            job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
                }
                else
                {
                    vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(
                            job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
                }
            }
        }

        // The mapping info wraps whichever map was chosen above, including the empty one.
        VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

        // The start time is converted once to the job's timezone, and the same value feeds both
        // the raw start date and its English text form.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // A fresh random UUID is generated on each call, so two prepared requests never share a
        // plugin job id.
        pluginJob
                .setName(job.getName())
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
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                ;
        // The source object's stored custom state is carried into the plugin job next to the
        // customStateListener.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // One system account is shared by the volatile-object listener, the event listener and the
        // lock service.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Only the job, the source discovery item, the source host and the activity are given; the
        // other object slots stay null.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo,
                job, sourceDi, null, null, null, sourceHost,
                null, null, null, activity);

        // Plugin events are reported with the JOB_EXECUTION source and are tied to this job,
        // execution, source object and target name.
        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, sourceObject, null, null,
                targetName, null, null);

        // Locks taken by the plugin are owned by the job and carry the RECOVERY_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        // The request bundles the plugin job with the three caller listeners and the three
        // listeners and lock service built above.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                       .setJobEventListener(jel)
                       .setLockService(pluginLockService)
                ;
    }
}
