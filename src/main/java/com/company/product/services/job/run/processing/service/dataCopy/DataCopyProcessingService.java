/*
 * Builds the per-run mappings a data-copy job hands to its plugin: which source disks to include,
 * which target storage each disk goes to, which volumes to process, and which target network each
 * NIC joins. Each mapping joins the source object's component mappings with either the live VM or
 * the selected savepoint. After a plugin run, the analyze methods take the single finished backup
 * object from the response and record it against a backup repository or a tape cartridge. They
 * then update the savepoint's job info, encryption options, retention and immutability, and
 * finally apply the source object's pending edits, which requires a target Vid to exist by then.
 * Helpers size disk batches from allocated transporter load, rediscover a VM whose disks went
 * missing, and read the skip-new-disk and block-size settings.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.call.UpdateSavepointJobInfoRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Every field is an injected collaborator and no method writes to a field, so calls share no
 * per-run state; each result comes only from the arguments and from what is read through the
 * injected services.
 */
@Service
public class DataCopyProcessingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerterBackup;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private BackupService backupService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private PhysicalMachineService pmService;

    /**
     * Create disk mapping for the job
     *
     * @param jobObject
     * @param sourceVm
     * @return
     */
    public Map<String, Boolean> createDiskMapping(SourceObject jobObject, VirtualMachine sourceVm) {
        // Vid -> mapping
        Map<String, ComponentMapping> existingMapping = new HashMap<>(4);
        // Only component mappings whose source Vid is a virtual disk are indexed, keyed by Vid; if
        // two mappings share a Vid, the later one overwrites the earlier.
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                existingMapping.put(cm.getSourceVid(), cm);
            }
        }

        // disk identifier -> should be included in job
        Map<String, Boolean> resultingMapping = new HashMap<>(existingMapping.size());
        // The live VM's disks drive the loop, not the stored mappings, so a mapping for a disk no
        // longer on the VM is dropped, and the result is keyed by disk identifier rather than Vid.
        for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
            String vid = InventoryTypeService.toVid(vd);
            ComponentMapping mapping = existingMapping.get(vid);

            if (mapping == null) {
                // prepare for automatic addition of the disks added later
                if (vd.isValid() && !shouldSkipNewDisk()) {
                    alerter.l7info("services.jobrunner.jo.action.disk.auto.add", vd.getDiskIdentifier(), vid);
                    resultingMapping.put(vd.getDiskIdentifier(), true);
                }
            } else {
                // Skipped disks are stored as false instead of being left out; createVolumeMapping
                // treats false and a missing key the same way.
                resultingMapping.put(vd.getDiskIdentifier(), !mapping.isSkipped());

                if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.skipped.per.job", vd.getDiskIdentifier(), vid);
                }
            }
        }

        return resultingMapping;
    }

    /**
     * Create disk mapping for the replication job
     *
     * @param jobObject
     * @param sourceVm
     * @return
     */
    public Map<String, String> createDiskMappingForReplication(SourceObject jobObject, VirtualMachine sourceVm, MappingResolver mappingResolver) {
        // disk identifier -> mapping
        Map<String, ComponentMapping> existingMapping = new HashMap<>(4);
        // For replication, mappings are keyed by disk identifier, found through an inventory
        // lookup of the mapped Vid, and matched against the VM's disks by that identifier rather
        // than by Vid; mappings whose disk cannot be found are warned about and ignored.
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            String vid = cm.getSourceVid();
            if (InventoryTypeService.isVirtualDisk(vid)) {
                // map disk identifiers to components
                VmVirtualDisk vd = InventoryUtils.get(gr, vid);
                if (vd != null) {
                    existingMapping.put(vd.getDiskIdentifier(), cm);
                } else {
                    alerter.l7warn(Lang.get("services.inventory.cannot.find", vid));
                }
            }
        }

        // Resolved once up front; when it is null, no unmapped disk can be auto-added in the loop
        // below.
        String defaultStorage = mappingResolver.resolveDefaultTargetStorage(jobObject);

        // disk identifier
        Map<String, String> resultingMapping = new HashMap<>(existingMapping.size());
        for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
            String vid = InventoryTypeService.toVid(vd);
            ComponentMapping mapping = existingMapping.get(vd.getDiskIdentifier());
            if (mapping == null) {
                // prepare for automatic addition of the disks added later
                if (vd.isValid() && defaultStorage != null && !shouldSkipNewDisk()) {
                    alerter.l7info("services.jobrunner.jo.action.disk.auto.add", vd.getDiskIdentifier(), vid);
                    resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), defaultStorage);
                }
            } else {
                // Unlike createDiskMapping, a skipped disk is left out of the result entirely
                // instead of being stored with a negative value.
                if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.skipped.per.job", vd.getDiskIdentifier(), vid);
                    continue;
                }

                // The key comes from the live disk and the value from the stored mapping, both
                // through the resolver, so the identifier formats depend on the
                // hypervisor-specific resolver passed in.
                resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), mappingResolver.resolveDiskTargetIdentifier(mapping));
            }
        }

        return resultingMapping;
    }

    /**
     * Create disk mapping for recovery job
     *
     * @param job
     * @param sourceObject
     * @param jobActionActivity
     * @param selectionResult
     * @param mappingResolver
     * @return
     * @throws JobRunnerException
     */
    public Map<String, String> createDiskMappingForRecovery(Job job, SourceObject sourceObject, EventConstants.ACTIVITY jobActionActivity, SavepointSelectionResponse selectionResult, MappingResolver mappingResolver) throws JobRunnerException {
        // Fails before any lookup or alarm when no savepoint was selected, so the rest of the
        // method can rely on a non-null savepoint.
        if (!selectionResult.hasSavepoint()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
        }

        Savepoint sp = selectionResult.getSavepoint();
        // When the latest savepoint had to be used in place of the chosen one, an alarm is raised,
        // but recovery still continues with that savepoint.
        if (selectionResult.isLatestSavepointForced()) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new SelectedSavepointAbsentAlarm(job, sourceObject.getSavepointVid(), sp.getName(), sourceItem, true, eventRenderingService.describe(jobActionActivity, job.getHvType())));
        }

        // try to get assigned storage for the object
        String defaultStorage = mappingResolver.resolveDefaultTargetStorage(sourceObject);

        // Vid -> value
        Map<String, ComponentMapping> existingDiskMapping = new HashMap<>(4);
        // disk identifier -> value
        Map<String, ComponentMapping> existingDiskMappingByIdentifier = new HashMap<>(4);
        // Two indexes are built from the same mappings: one by Vid, and one by disk identifier
        // that gets an entry only when the mapped disk still resolves in inventory.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                existingDiskMapping.put(cm.getSourceVid(), cm);

                VmVirtualDisk vd = InventoryUtils.get(gr, cm.getSourceVid());
                if (vd != null) {
                    existingDiskMappingByIdentifier.put(vd.getDiskIdentifier(), cm);
                }
            }
        }

        // disk identifier -> value
        Map<String, String> vdiskMapping = new HashMap<>(existingDiskMapping.size());
        // The savepoint's disks drive the loop, so recovery maps exactly what was backed up,
        // including disks that are no longer on the live VM.
        for (Disk disk : sp.getVirtualDisks()) {
            // for existing VMs
            ComponentMapping mapping = existingDiskMapping.get(InventoryTypeService.toVid(disk));
            // for deleted VMs
            if (mapping == null) {
                mapping = existingDiskMappingByIdentifier.get(disk.getDiskIdentifier());
            }
            if (mapping == null) {
                // this may happen, if a disk was added after the job execution
                alerter.l7info("services.jobrunner.jo.action.recovery.disk.used.but.no.mapping", disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));

                // map to default if the default is defined if and only if it can be added automatically
                if (defaultStorage != null && !shouldSkipNewDisk()) {
                    // A disk that has no mapping goes to the default storage only if a default
                    // exists and new disks are not being skipped; otherwise it is left out of the
                    // mapping.
                    vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), defaultStorage);
                }

                continue;
            }

            if (mapping.isSkipped()) {
                alerter.l7info("services.jobrunner.jo.action.recovery.disk.skipped.per.job", disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
                continue;
            }

            // TBD we may create separate method to extract Vid to identifier mapping
            String storageIdentifier = mappingResolver.resolveDiskTargetIdentifier(mapping);
            // A mapping that resolves to no target storage falls back to the default storage; if
            // that is also null, the entry is stored with a null value rather than dropped.
            vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), storageIdentifier == null ? defaultStorage : storageIdentifier);
        }
        return vdiskMapping;
    }

    /**
     * Create volume mapping
     *
     * @param sourceObject
     * @param sourceVm
     * @param diskMapping
     * @return
     */
    public Map<String, VolumeMappingInfo> createVolumeMapping(SourceObject sourceObject, VirtualMachine sourceVm, Map<String, Boolean> diskMapping) {
        // Vid -> mapping
        Map<String, ComponentMapping> existingMapping = new HashMap<>(4);
        // Indexes only volume mappings, by Vid, for the per-volume skip decision below.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVolume(cm.getSourceVid())) {
                existingMapping.put(cm.getSourceVid(), cm);
            }
        }

        Map<String, VolumeMappingInfo> resultingMapping = new HashMap<>(existingMapping.size());
        // Only disks marked true in the disk mapping contribute volumes; the containsKey check
        // keeps a missing key from being unboxed as null.
        for (VmVirtualDisk disk : sourceVm.getVirtualDisks()) {
            String diskIdentifier = disk.getDiskIdentifier();
            if (diskMapping.containsKey(diskIdentifier) && diskMapping.get(diskIdentifier)) {
                for (Volume volume : disk.getVolumes()) {
                    String volumeIdentifier = volume.getVolumeIdentifier();
                    // A volume seen on more than one included disk gets a single entry: the first
                    // disk decides its process flag and cluster flag, and each later disk only
                    // adds its identifier.
                    if (resultingMapping.containsKey(volumeIdentifier)) {
                        VolumeMappingInfo mappingInfo = resultingMapping.get(volumeIdentifier);
                        mappingInfo.addDiskId(diskIdentifier);
                    } else {
                        String vid = InventoryTypeService.toVid(volume);
                        // A volume that does not support skipping gets no entry and is only
                        // logged; if it also appears on a later disk, it is checked and logged
                        // again because no entry was stored.
                        if (volume.getSkipSupport()) {
                            boolean process = true;
                            ComponentMapping mapping = existingMapping.get(vid);
                            // A volume without a mapping is auto-added with process left true;
                            // only an explicit skipped mapping turns processing off.
                            if (mapping == null) {
                                alerter.l7info("services.jobrunner.jo.action.volume.auto.add", volumeIdentifier, vid);
                            } else if (mapping.isSkipped()) {
                                alerter.l7info("services.jobrunner.jo.action.skipped.per.job", volumeIdentifier, vid);
                                process = false;
                            }

                            // Skipped volumes are still included, with process false, so the
                            // receiver sees them; the last constructor argument is passed as null.
                            VolumeMappingInfo mappingInfo = new VolumeMappingInfo(volumeIdentifier, volume.getVolumePath(), process, volume.getSnapshotReadSupport(), disk.isClusterDisk(), null);
                            mappingInfo.addDiskId(diskIdentifier);
                            resultingMapping.put(volumeIdentifier, mappingInfo);
                        } else {
                            alerter.l7info("services.jobrunner.jo.action.volume.skip.not.supported", volumeIdentifier, vid);
                        }
                    }
                }
            }
        }
        return resultingMapping;
    }

    /**
     * Create NIC mapping with config info for failover job
     *
     * @param jobOptions
     * @param sourceVm
     * @param sourceObject
     * @param mappingResolver
     * @param availableTargetNetworks
     * @return
     */
    public Map<String, String> createNicMappingFromNetworkMappingForFailoverJob(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks) {
        // Failover without test mode: no name-based default mapping, so a NIC whose network has no
        // explicit mapping is left out, and explicit mappings use the target network fields.
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, false, false);
    }

    /**
     * Create NIC mapping with config info for failover test mode
     *
     * @param jobOptions
     * @param sourceVm
     * @param sourceObject
     * @param mappingResolver
     * @param availableTargetNetworks
     * @return
     */
    public Map<String, String> createNicMappingFromNetworkMappingForFailoverJobInTestMode(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks) {
        // Failover test mode: like failover, but explicit mappings use the test network type and
        // Vid instead of the target ones.
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, false, true);
    }

    /**
     * Create NIC mapping with config info for replication job
     *
     * @param jobOptions
     * @param sourceVm
     * @param sourceObject
     * @param mappingResolver
     * @param availableTargetNetworks
     * @return
     */
    public Map<String, String> createNicMappingFromNetworkMappingForReplicationJob(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks) {
        // Replication: a source network with no explicit mapping falls back to a name-matched
        // target network, and explicit mappings use the target network fields.
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, true, false);
    }

    /**
     * Create NIC mapping with config info for replication test mode
     *
     * @param jobOptions
     * @param sourceVm
     * @param sourceObject
     * @param mappingResolver
     * @param availableTargetNetworks
     * @return
     */
    public Map<String, String> createNicMappingFromNetworkMappingForReplicationJobInTestMode(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks) {
        // Replication test mode: name-matched fallback as for replication, with explicit mappings
        // read from the test network type and Vid.
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, true, true);
    }

    /**
     * Create NIC mapping with config info for job
     *
     * @param jobOptions
     * @param sourceVm
     * @param sourceObject
     * @param mappingResolver
     * @param availableTargetNetworks
     * @return
     */
    private Map<String, String> createNicMappingFromNetworkMapping(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks,
                                                                   boolean checkDefaultMapping, boolean isTesting) {
        Map<String, String> vnicMapping = new HashMap<>();

        // Read in its own closure; a failure there is logged and yields null, which the check
        // below treats as having no explicit mappings.
        List<String> mappingList = getNetworkMappingVidList(jobOptions);

        alerter.l7info("services.jobrunner.jo.action.available.target.networks", RenderingUtils.prettyList(availableTargetNetworks));

        // sourceNetworkVid -> mapping
        Map<String, NetworkMapping> sourceNetworkVidToMapping = new HashMap<>();
        // Explicit network mappings are only used in ALWAYS mode with a non-empty list; in any
        // other case the index stays empty and every NIC takes the no-mapping path.
        if (jobOptions.getNetworkMappingMode().equals(JobOptions.NETWORK_MAPPING_MODE.ALWAYS) && mappingList != null && !mappingList.isEmpty()) {
            List<NetworkMapping> networkMappings = InventoryUtils.get(gr, mappingList);
            for (NetworkMapping networkMapping : networkMappings) {
                sourceNetworkVidToMapping.put(networkMapping.getSourceNetworkVid(), networkMapping);
            }
        }

        // process existing network
        for (VmVirtualNic vn : sourceVm.getVirtualNics()) {
            // find source network information
            Net sourceNetwork = vn.getNetwork();
            // A NIC without a connected network is left out of the result, not mapped to null.
            if (sourceNetwork == null) {
                alerter.l7info("services.jobrunner.jo.action.skipped.no.connected.network", vn.getName());
                continue;
            }

            // try to find the mapping
            NetworkMapping networkMapping = sourceNetworkVidToMapping.get(InventoryTypeService.toVid(sourceNetwork));

            String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);
            String targetNetworkName = null;
            String targetNetworkIdentifier = null;
            boolean doMapping = true;
            // mapping was not defined for the source network
            if (networkMapping == null) {
                // When no name-matched target exists, doMapping stays true, so the NIC is still
                // stored with a null target identifier, which means it is left unconnected.
                if (checkDefaultMapping) {
                    // if mapping was not found, then use network which name matches the source one
                    Net targetNetwork = mappingResolver.resolveTargetNetwork(sourceNetwork, availableTargetNetworks);
                    if (targetNetwork != null) {
                        targetNetworkName = targetNetwork.getName();
                        targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
                    } else {
                        // mapping to default network is not possible
                        alerter.l7info("services.jobrunner.jo.action.default.mapping.not.available", vn.getName(), String.valueOf(sourceNetwork));
                    }
                } else {
                    // Without a default-mapping fallback, a NIC whose network has no explicit
                    // mapping is left out of the result entirely.
                    doMapping = false;
                    alerter.l7info("services.jobrunner.jo.action.skipped.no.mapping", vn.getName(), sourceNetwork.getName());
                }
            } else {
                // get source network type and target Vid (depending if it is testing operation or not)
                NetworkMapping.NETWORK_TYPE networkType = isTesting ? networkMapping.getTestNetworkType() : networkMapping.getTargetNetworkType();
                String networkVid = isTesting ? networkMapping.getTestNetworkVid() : networkMapping.getTargetNetworkVid();
                switch (networkType) {
                    case NOT_CONNECT:
                        // NIC stays unconnected: TargetNetworkIdentifier stays null, and doMapping is true
                        break;
                    case NETWORK:
                        // regular target network, the target network should exist with the supplied Vid
                        Net mappedTargetNetwork = InventoryUtils.getExisting(gr, networkVid);
                        Net targetNetwork = mappingResolver.resolveTargetNetwork(mappedTargetNetwork, availableTargetNetworks);
                        if (targetNetwork != null) {
                            targetNetworkName = targetNetwork.getName();
                            targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
                        } else {
                            // mapped target network is not available
                            alerter.l7info("services.jobrunner.jo.action.target.network.not.available", vn.getName(), sourceNetwork.getName(), String.valueOf(mappedTargetNetwork));
                        }
                        break;
                    case ISOLATED_NETWORK:
                        // The isolated-network identifier is read straight from the source object
                        // here, while the recovery path reads it from the runtime info.
                        targetNetworkIdentifier = sourceObject.getIsolatedNetworkIdentifier();
                        break;
                    default:
                        throw new FeatureNotSupportedException("mapping type is not supported: " + networkMapping.getTargetNetworkType());
                }
            }
            // The result separates three cases: a key with a network identifier, a key with null
            // meaning leave unconnected, and a missing key meaning do not map this NIC.
            if (doMapping) {
                vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
                alerter.l7info("services.jobrunner.jo.action.network.mapping.used", vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier);
            }
        }

        return vnicMapping;
    }

    /**
     * Create NIC mapping for recovery job
     *
     * @param sourceObject
     * @param selectionResult
     * @param mappingResolver
     * @return
     * @throws JobRunnerException
     */
    public Map<String, String> createNicMappingForRecovery(SourceObject sourceObject, SavepointSelectionResponse selectionResult, MappingResolver mappingResolver) throws JobRunnerException {
        // Same precondition as for disk recovery: without a selected savepoint there are no NICs
        // to map.
        if (!selectionResult.hasSavepoint()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
        }

        Savepoint sp = selectionResult.getSavepoint();

        // Vid -> value
        Map<String, ComponentMapping> existingNicMapping = new HashMap<>(4);
        // NIC mappings are matched only by Vid; unlike disks, there is no fallback by identifier
        // for a VM that has been deleted.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                existingNicMapping.put(cm.getSourceVid(), cm);
            }
        }

        // Used both for NICs with no mapping and in the log message below, which is why it is
        // resolved before the loop.
        Net defaultTargetNetwork = mappingResolver.resolveDefaultTargetNetwork(sourceObject);

        // NIC identifier -> value
        Map<String, String> vnicMapping = new HashMap<>(existingNicMapping.size());
        // The loop runs over NICs stored in the savepoint, not over the live VM's NICs.
        for (Nic vn : sp.getVirtualNics()) {
            ComponentMapping mapping = existingNicMapping.get(InventoryTypeService.toVid(vn));
            String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);
            String targetNetworkName = null;
            String targetNetworkIdentifier = null;
            boolean doMapping = true;
            // A NIC with no mapping goes to the default network if one is set; otherwise it is
            // left out of the result.
            if (mapping == null) {
                // this may happen, if a NIC was added after the job execution
                alerter.l7info("services.jobrunner.jo.action.recovery.nic.used.but.no.mapping", vn.getName(), RenderingUtils.prettyEmpty(defaultTargetNetwork), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));

                // map to default if the default is defined
                if (defaultTargetNetwork != null) {
                    targetNetworkName = defaultTargetNetwork.getName();
                    targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(defaultTargetNetwork);
                } else {
                    doMapping = false;
                }
            } else if (mapping.isSkipped()) {
                alerter.l7info("services.jobrunner.jo.action.recovery.nic.skipped.per.job", vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
                // A skipped NIC is left out of the result rather than stored with a null target.
                doMapping = false;
            } else if (NetworkUtils.isNotConnectToNetwork(mapping.getTargetVid())) {
                // NIC is mapped with a null target network, i.e. left unconnected
                alerter.l7info("services.jobrunner.jo.action.recovery.nic.not.connected.per.job", vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
            } else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid())) {
                // The isolated network is recognized from the mapping's target Vid; its identifier
                // comes from the runtime info, and if that info or the identifier is missing, the
                // NIC is left out.
                String isolatedNetworkIdentifier = sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
                if (isolatedNetworkIdentifier != null) {
                    targetNetworkIdentifier = isolatedNetworkIdentifier;
                } else {
                    alerter.l7info("services.jobrunner.jo.action.recovery.no.isolated.identifier", vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
                    doMapping = false;
                }
            } else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
                // Same handling when the isolated marker is in the mapping's target network Vid
                // instead of its target Vid.
                String isolatedNetworkIdentifier = sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
                if (isolatedNetworkIdentifier != null) {
                    targetNetworkIdentifier = isolatedNetworkIdentifier;
                } else {
                    alerter.l7info("services.jobrunner.jo.action.recovery.no.isolated.identifier", vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
                    doMapping = false;
                }
            } else {
                // Any other target Vid must refer to an existing network, whose name and resolved
                // identifier are used.
                Net network = InventoryUtils.getExisting(gr, mapping.getTargetVid());

                targetNetworkName = network.getName();
                targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(network);
            }

            // The not-connected case reaches this point with doMapping true and a null identifier,
            // so it is stored as an unconnected NIC.
            if (doMapping) {
                vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
                alerter.l7info("services.jobrunner.jo.action.network.mapping.used", vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier);
            }
        }

        return vnicMapping;
    }

    /**
     * Analyze result info and process the result target backup object
     *
     * @param runDataCopyResponse
     * @param sourceObject
     * @param srcInfo
     * @param wasStopped
     * @param spDescription
     * @param jes
     * @param job
     * @param scheduleName
     * @param keepImmutableSavepointCountInMinutes
     * @param targetStorageVid
     * @throws JobRunnerException
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
                                          JobExecutionStep jes, BackupEncryptionJob job, String scheduleName, Integer keepImmutableSavepointCountInMinutes, String targetStorageVid) throws JobRunnerException {
        // Convenience overload that passes a null copy date and a null source immutable date, so
        // immutability falls back to the minute count or the job's day count.
        analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, null, jes,
                job, scheduleName, keepImmutableSavepointCountInMinutes, null, targetStorageVid);
    }

    /**
     * Analyze result info and process the result target backup object
     *
     * @param runDataCopyResponse
     * @param sourceObject
     * @param srcInfo
     * @param wasStopped
     * @param spDescription
     * @param copyDate
     * @param jes
     * @param job
     * @param scheduleName
     * @param keepImmutableCount
     * @param sourceSavepointImmutableDate
     * @param targetStorageVid
     * @throws JobRunnerException
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
                                          DateTime copyDate, JobExecutionStep jes, BackupEncryptionJob job, String scheduleName, Integer keepImmutableCount, DateTime sourceSavepointImmutableDate, String targetStorageVid) throws JobRunnerException {
        // Overload that passes every argument through unchanged, including the source savepoint's
        // lock date, which takes precedence for immutability.
        analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, copyDate, jes,
                job, scheduleName, keepImmutableCount, sourceSavepointImmutableDate, targetStorageVid);
    }

    /**
     * Analyze result info and process the result target backup object. This is the common method to merge above common processing
     *
     * @param runDataCopyResponse
     * @param sourceObject
     * @param srcInfo
     * @param wasStopped
     * @param spDescription
     * @param copyDate
     * @param jes
     * @param encryptionJob
     * @param scheduleName
     * @param keepImmutableSavepointCountInMinutes
     * @param sourceSavepointImmutableDate
     * @param targetStorageVid
     * @throws JobRunnerException
     */
    public void analyzeBackupObjectTargetAfterJobRun(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
                                                     DateTime copyDate, JobExecutionStep jes, BackupEncryptionJob encryptionJob, String scheduleName, Integer keepImmutableSavepointCountInMinutes, DateTime sourceSavepointImmutableDate, String targetStorageVid) throws JobRunnerException {
        // Returns with no changes, and without applying pending edits, when the run never started
        // or a stopped run produced no usable backup object; any other invalid result throws.
        AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
        if (backupObject == null) {
            return;
        }

        // reattach the object here
        sourceObject = gr.reattach(sourceObject);

        try {
            // Encryption info is copied onto the plugin backup object before it is recorded, so
            // the stored object carries it from creation.
            backupObject.setEncryptionInfo(encryptionJob.getBackupEncryptionInfo());

            // A null target item means this source object has never produced a backup object, so
            // the whole object is recorded; otherwise only its savepoints are added to the
            // existing one.
            BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            BackupRepository targetStorage = InventoryUtils.getExisting(gr, targetStorageVid);
            Savepoint targetSavepoint = null;

            // have to create BackupObject
            if (targetItem == null) {
                // On a first run, the first savepoint of the recorded object is taken as the new
                // savepoint, and the new object's Vid is saved on the source object so later runs
                // take the else branch.
                AccountBackupObjectRequest request = new AccountBackupObjectRequest().setBackup(backupObject).setBr(targetStorage);
                AccountBackupObjectResponse response = backupService.accountBackupObject(request);
                if (response != null) {
                    targetSavepoint = CollectionUtils.isNullOrEmpty(response.getBo().getSavepoints()) ? null : response.getBo().getSavepoints().get(0);
                    targetItem = response.getBo();
                    sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));
                    gr.save(sourceObject);
                }
            } else {
                // getTargetPluginBackupObject has already checked that there is exactly one
                // savepoint, so this loop runs once and its non-null result becomes the target
                // savepoint.
                for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
                    AccountBackupObjectSavepointRequest request = new AccountBackupObjectSavepointRequest().setBo(targetItem).setSp(psp).setActualTargetStorage(targetStorage);
                    AccountBackupObjectSavepointResponse savepointResponse = backupService.accountBackupObjectSavepoint(request);
                    if (savepointResponse.getSp() != null) {
                        targetSavepoint = savepointResponse.getSp();
                    }
                }
            }

            // Set data consistency status to false
            if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                // The consistency-check flag is one-shot: it is cleared and saved after the first
                // copy that gets this far.
                sourceObject.setDataConsistencyCheckEnabled(false);
                gr.save(sourceObject);
            }
            // attach custom description
            Savepoint sp = savepointService.updateSavepointJobInfo(new UpdateSavepointJobInfoRequest(sourceObject.getSourceVid(), InventoryTypeService.toVid(targetItem), srcInfo.getHvType(), jes.getId(), copyDate, scheduleName, spDescription));

            // The skipped item count is written to the execution step only for backup and
            // file-level jobs, and only when the plugin reported one.
            if (backupObject.getSkippedItemCount() != null && (Job.TYPE.BACKUP.equals(jes.getJob().getType()) || Job.TYPE.FILE_LEVEL.equals(jes.getJob().getType()))) {
                jes = gr.reattach(jes);
                jes.setSkippedItemsCount(backupObject.getSkippedItemCount().intValue());
                gr.save(jes);
            }

            if (encryptionJob.getBackupEncryptionInfo() != null && encryptionJob.getBackupEncryptionInfo().isUseBackupEncryption()) {
                BackupEncryptionInfo encryptionInfo = encryptionJob.getBackupEncryptionInfo();
                updateSavepointOptions(sp, sourceObject, encryptionInfo);
                // Any failure while editing metadata is logged and swallowed, so encryption
                // metadata problems do not fail the copy.
                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(sp).setBackupEncryptionInfo(encryptionInfo);
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    // The edited metadata is stored through the service and also saved on the
                    // savepoint entity as a string decoded with the platform default charset.
                    savepointService.updateSavepointMetadata(sp, savepointMetadata);

                    String metadata = new String(savepointMetadata);
                    sp.setMetadata(metadata);
                    gr.save(sp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            if (canSetImmutableSavePoint(targetStorage, targetItem, targetSavepoint)) {
                // a source savepoint lock date takes precedence, then the given minute count, then the job's keep immutable days
                int keepImmutableCntMinutes = sourceSavepointImmutableDate != null ? 0 : (keepImmutableSavepointCountInMinutes != null && keepImmutableSavepointCountInMinutes > 0) ? keepImmutableSavepointCountInMinutes : DatetimeUtils.toMinutes(getImmutableDayCount(sourceObject));
                // Example: with a source lock date the minute count is 0 and the date is passed
                // on; without one, a minute count of 90 is used as is; with no positive count, the
                // job's keep-immutable days are converted by DatetimeUtils.toMinutes, and 0 days
                // results in no lock.
                setImmutableSavepoint(targetItem, targetSavepoint, keepImmutableCntMinutes, sourceSavepointImmutableDate);
            }

            // The job's current encryption settings are recorded as the previous ones once the
            // copy has been processed.
            Job job = gr.reattach(jes.getJob());
            updateJobEncryptionState(job.getJobOptions());
        } catch (Throwable t) {
            // Any failure inside the block, including those from inventory lookups and the backup
            // service, reaches the caller as a JobRunnerException.
            throw new JobRunnerException(t);
        }

        // Runs outside the try block; its own failures are only logged.
        updateJobNameInBackupObject(sourceObject);

        // Throws if the source object still has no target Vid, for example when accounting
        // returned no response.
        applyEditChanges(sourceObject, srcInfo);
    }

    /**
     * Locking needs a known backup object and savepoint, a repository that supports immutable
     * object lock, and a backup object that is not a child.
     */
    private boolean canSetImmutableSavePoint(BackupRepository targetStorage, BackupObject backupObject, Savepoint savepoint) {
        return backupObject != null && savepoint != null && targetStorage.isImmutableObjectLockSupported() && !backupObject.isChild();
    }

    private void setImmutableSavepoint(BackupObject backupObject, Savepoint savepoint, int immutableMinutes, DateTime sourceSavepointImmutableDate) {
        try {
            // Does nothing when there is neither a lock date nor a positive minute count; errors
            // from the backup service are logged, not thrown.
            if (sourceSavepointImmutableDate == null && immutableMinutes <= 0)
                return;

            SetImmutableSavepointRequest setImmutableSavepointRequest = new SetImmutableSavepointRequest(backupObject, savepoint, sourceSavepointImmutableDate, immutableMinutes);
            backupService.setImmutableSavepointObject(setImmutableSavepointRequest);
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

    /**
     * Analyze result info and process the result target backup object
     *
     * @param runDataCopyResponse
     * @param sourceObject
     * @param srcInfo
     * @param wasStopped
     * @param targetCartridge
     * @param encryptionJob
     * @param jes
     * @param isLast
     * @param customKeepSavepointType
     * @param customKeepSavepointCount
     * @throws JobRunnerException
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, TapeCartridge targetCartridge,
                                          BackupEncryptionJob encryptionJob, JobExecutionStep jes, Boolean isLast, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount) throws JobRunnerException {
        // Tape variant: the result is recorded against a tape cartridge, and retention can be
        // overridden per savepoint instead of using immutability.
        AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
        if (backupObject == null) {
            return;
        }

        // reattach the object here
        sourceObject = gr.reattach(sourceObject);

        try {
            // Each plugin savepoint gets the isLast flag; when it is explicitly false the
            // savepoint type is set to UNKNOWN, and a null flag leaves the type unchanged.
            backupObject.getSavepoints().forEach(psp -> {
                psp.setLast(isLast);
                if (isLast != null && !isLast) {
                    psp.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
                }
            });
            BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            AccountTapeBackupObjectResponse response = null;
            // As in the repository path, a missing target item means the whole object is recorded
            // on the cartridge; otherwise each savepoint is added to the existing object.
            if (targetItem == null) {
                AccountTapeBackupObjectRequest request = AccountTapeBackupObjectRequest.createRequest(backupObject, targetCartridge);
                response = tapeBackupService.accountBackupObject(request);
            } else {
                for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
                    AccountTapeBackupObjectSavepointRequest request = AccountTapeBackupObjectSavepointRequest.createRequest(targetCartridge, targetItem, psp);
                    tapeBackupService.accountBackupObjectSavepoint(request);
                }
            }
            // Only the first-run branch gets a response, so the target Vid is written only when a
            // new backup object was created.
            if (response != null) {
                sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));
                gr.save(sourceObject);
            }

            if (customKeepSavepointCount != null && customKeepSavepointType != null && customKeepSavepointCount > 0) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // The newest savepoint of the backup object, sorted by created date descending and
                // limited to one, receives the custom expiration.
                Savepoint sp = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("created").max(1), "backupObjectSavepointId", bo.getId());
                // The expiration is counted from the savepoint's creation time using the custom
                // type and count, and turning off job retention keeps job-level retention from
                // overriding it.
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(sp.getCreated(), customKeepSavepointType, customKeepSavepointCount);
                sp.setExpirationDate(expired);
                sp.setUseJobRetention(false);
                gr.save(sp);
            }

            if (encryptionJob.getBackupEncryptionInfo() != null && encryptionJob.getBackupEncryptionInfo().isUseBackupEncryption()) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                Savepoint sp = null;
                List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
                if (spList != null && !spList.isEmpty()) {
                    // Walks the savepoint list from its end and takes the first entry that is
                    // neither in a federated-invalid check state nor pending removal.
                    for (int i = spList.size() - 1; i >= 0; i--) {
                        Savepoint savepoint = spList.get(i);
                        if (savepoint.getCheckState().isFederatedRepositoryInvalidState() || savepoint.isPendingRemoval()) {
                            continue;
                        } else {
                            sp = savepoint;
                            break;
                        }
                    }
                }

                BackupEncryptionInfo encryptionInfo = encryptionJob.getBackupEncryptionInfo();
                updateSavepointOptions(sp, sourceObject, encryptionInfo);

                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(sp).setBackupEncryptionInfo(encryptionInfo);
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    // Unlike the repository path, the edited metadata is only saved on the
                    // savepoint entity; updateSavepointMetadata is not called here.
                    String metadata = new String(savepointMetadata);
                    sp.setMetadata(metadata);
                    gr.save(sp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            Job job = gr.reattach(jes.getJob());
            updateJobEncryptionState(job.getJobOptions());
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }

        updateJobNameInBackupObject(sourceObject);

        applyEditChanges(sourceObject, srcInfo);
    }

    /**
     * Get backup object for the runDataCopyResponse among plugin based datacopy jobs
     *
     * @param runDataCopyResponse
     * @param srcInfo
     * @param wasStopped
     * @return
     * @throws JobRunnerException
     */
    private AbstractPluginBackupObject getTargetPluginBackupObject(RunDataCopyResponse runDataCopyResponse, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // A null last state means the plugin job never started, so callers return with no changes.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState == null) {
            // job was not ultimately started at all
            return null;
        }

        // get plugin backup object
        AbstractPluginBackupObject backupObject;
        // Only the VM-backup-finished and backup-copy-finished states carry a backup object; any
        // other final state is warned about and treated as no result.
        if (lastJobState instanceof VmBackupFinishedJobStateInfo) {
            backupObject = ((VmBackupFinishedJobStateInfo) lastJobState).getBackupObject();
        } else if (lastJobState instanceof BackupCopyFinishedJobStateInfo) {
            backupObject = ((BackupCopyFinishedJobStateInfo) lastJobState).getBackupObject();
        } else {
            alerter.l7warn("services.jobrunner.jo.action.backup.no.valid.response", srcInfo.getName());
            return null;
        }

        // A missing backup object is tolerated only for a stopped run; otherwise it is an error.
        if (backupObject == null) {
            if (wasStopped) {
                return null;
            }

            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo1", srcInfo.getName()));
        }

        // Exactly one savepoint is required; zero, null or more than one is tolerated only for a
        // stopped run.
        if (backupObject.getSavepoints() == null || backupObject.getSavepoints().size() != 1) {
            if (wasStopped) {
                return null;
            }

            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.sp", srcInfo.getName()));
        }

        // Child information is added only after validation, so the returned object always has its
        // child flag set from the source info.
        updateChildBackupObjectInfo(srcInfo, backupObject);

        return backupObject;
    }

    /**
     * Update child backup object information in backup savepoints
     *
     * @param srcInfo
     * @param backupObject
     */
    private void updateChildBackupObjectInfo(SourceObjectInfo srcInfo, AbstractPluginBackupObject backupObject) {
        // Possibly add new child bo info
        backupObject.setIsChild(srcInfo.getIsChild());
        // The savepoint integration is looked up by the source's hypervisor type.
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(srcInfo.getHvType());
        // child backup object uuids
        if (!backupObject.getIsChild()) {
            // For a parent object, the child UUIDs from all its savepoints are merged into a set,
            // so duplicates are removed and the final list's order is not defined.
            Set<String> childBackupObjectUuids = new HashSet<>();
            for (AbstractPluginSavepoint savepoint : backupObject.getSavepoints()) {
                List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);
                if (savepointChildBackupObjectUuids != null && !savepointChildBackupObjectUuids.isEmpty()) {
                    childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                }
            }
            backupObject.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));
        }
    }

    /**
     * Update the BackupObject's jobName
     *
     * @param sourceObject
     */
    private void updateJobNameInBackupObject(SourceObject sourceObject) {
        // Failures here are only logged, so a rendering update cannot fail an otherwise finished
        // copy.
        try {
            // update BackupObject so name can be rendered properly
            BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (bo != null) {
                backupService.updateJobNameAndJobUuid(bo);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Apply pending edit changes to the source object once it has a target backup object
     *
     * @param sourceObject
     * @param srcInfo
     * @throws JobRunnerException
     */
    private void applyEditChanges(SourceObject sourceObject, SourceObjectInfo srcInfo) throws JobRunnerException {
        // Pending edits are applied only once a target backup object exists; a missing target Vid
        // is treated as an error.
        if (sourceObject.getTargetVid() != null) {
            try {
                // The lambda needs an effectively final variable, and the closure works on the
                // object returned by gr.reattach rather than on the caller's instance.
                var finalSourceObject = sourceObject;
                gr.write(() -> {
                    // reattach the object here, since inner closure requires that
                    SourceObject so = gr.reattach(finalSourceObject);
                    // try to apply edit changes, if any
                    so.applyEditChanges();
                    gr.save(so);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo2", srcInfo.getName()));
        }
    }

    /**
     * Based on resources available detect the number of disks to process in one call.
     * Takes the generic task load of the first holder that has one and fails if it is 0.
     *
     * @param genericTransporterErrorEncountered
     * @param allocatedLoad
     * @param retryCounter
     * @return
     */
    public Integer determineProcessedDiskCount(boolean genericTransporterErrorEncountered, Map<Long, LoadDetailsHolder> allocatedLoad, Integer retryCounter) {
        // Takes the generic-task load of the first holder, in the map's iteration order, that has
        // one. Example: load 4 with no error gives 4; with a transporter error and retry 1 it
        // gives 2; with retry 2 or later it gives 1.
        Integer disksToProcess = 0;
        for(LoadDetailsHolder loadHolder : allocatedLoad.values()) {
            if(loadHolder.hasLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK)) {
                disksToProcess = loadHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
                break;
            }
        }
        // Zero covers both no holder having a generic-task load and a load of zero; either case
        // throws instead of returning a batch size that could not make progress.
        if (disksToProcess == 0) {
            throw new FeatureNotSupportedException("disksToProcess=0");
        }

        if (genericTransporterErrorEncountered) {
            if (retryCounter <= 1) {
                disksToProcess = Math.min(disksToProcess, 2);
            } else {
                disksToProcess = Math.min(disksToProcess, 1);
            }
        }
        return disksToProcess;
    }

    /**
     * Check if the error was related to the invalid disk Vid in job object
     *
     * @param srcInfo
     * @param runDataCopyResponse
     * @param stopListener
     * @return
     */
    public boolean detectInvalidDiskMappingError(SourceObjectInfo srcInfo, RunDataCopyResponse runDataCopyResponse, StopListener stopListener) {
        // skip reaction on stop action
        if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
            // A stopped run is never treated as a disk-mapping error, even if a plugin reason is
            // present.
            return false;
        }

        // VM has been recreated and the devices are no longer valid
        if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.SOURCE_DISK_MISSING)) {
            // A missing source disk triggers rediscovery of the VM; the method returns true only
            // when the refresh finishes without an exception.
            alerter.l7info("hyperv.services.jobrunner.jo.action.source.disk.missing");
            try {
                // discover and save the new info
                VirtualMachine vm = InventoryUtils.get(gr, srcInfo.getVid());
                hypervisorDiscoveryService.refresh(vm, stopListener);

                return true;
            } catch (Exception e) {
                alerter.error(e);
                // A failed rediscovery is logged and reported as no mapping error.
                return false;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the job has no keep-immutable count or when reading the job options fails,
     * which disables the days fallback in immutability.
     */
    private int getImmutableDayCount(SourceObject sourceObject) {
        int immutableDayCount = 0;
        try {
            // The source object and its job's options are read inside a closure that works on the
            // object returned by gr.reattach, in the same way as updateSavepointOptions.
            JobOptions jobOptions = (JobOptions) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    SourceObject localJobObject = gr.reattach(sourceObject);
                    JobOptions localJobOptions = localJobObject.getJob().getJobOptions();
                    return (T) localJobOptions;
                }
            });

            immutableDayCount = jobOptions.getKeepImmutableCount() != null ? jobOptions.getKeepImmutableCount() : 0;
        } catch (Exception e) {
            alerter.error(e);
        }
        return immutableDayCount;
    }

    private boolean shouldSkipNewDisk() {
        // The setting is read on every call with a default of false, and each true result is
        // logged, so every new disk that is checked produces a log entry.
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.disk", false);
        if (value) {
            alerter.l7info("services.job.ict.skip.new.disk");
        }

        return value;
    }

    public Integer getBlockSize(){
        // Read from settings on every call, with no default given here.
        return settingsService.getIntegerValue("system.job.block.size");
    }

    /**
     * Creates savepoint encryption options if the savepoint has none and links the saved options
     * to it; otherwise it updates the existing options. Both paths use the job's encryption
     * password id, and failures are only logged.
     */
    private void updateSavepointOptions(Savepoint sp, SourceObject sourceObject, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            JobOptions jobOptions = (JobOptions) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    SourceObject localJobObject = gr.reattach(sourceObject);
                    JobOptions localJobOptions = localJobObject.getJob().getJobOptions();
                    return (T) localJobOptions;
                }
            });

            SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.get(sp);
            if (spEncryptOption == null) {
                spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo, sp, jobOptions.getEncryptionPasswordId());
                spEncryptOption = gr.save(spEncryptOption);
                sp.setSavepointEncryptionOptions(spEncryptOption);
            } else {
                spEncryptOption = savepointEncryptionOptionsService.updateSavepointEncryptionOptions(spEncryptOption, backupEncryptionInfo, sp, jobOptions.getEncryptionPasswordId());
                gr.save(spEncryptOption);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Copies the current encryption mode and password id into the previous fields and saves them,
     * so the previous values match the settings used by the latest analyzed run.
     */
    private void updateJobEncryptionState (JobOptions jobOptions) {
        jobOptions = gr.reattach(jobOptions);
        jobOptions.setPreviousBackupEncryptionMode(jobOptions.getBackupEncryptionMode());
        jobOptions.setPreviousEncryptionPasswordId(jobOptions.getEncryptionPasswordId());
        gr.save(jobOptions);
    }

    /**
     * The list is initialized inside the read closure so it can be used after the closure returns;
     * any failure is logged and results in null.
     */
    private List<String> getNetworkMappingVidList (JobOptions jobOptions) {
        try {
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    JobOptions localJobOptions = gr.reattach(jobOptions);
                    gr.initialize(localJobOptions.getNetworkMappingVidList());
                    return (T) localJobOptions.getNetworkMappingVidList();
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }

        return null;
    }
}
