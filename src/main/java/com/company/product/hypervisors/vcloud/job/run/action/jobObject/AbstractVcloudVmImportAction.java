/*
 * Shared steps for vCloud actions that import a recovered VM: reading the VM's backed-up metadata
 * from the selected savepoint, then reconfiguring the recovered VM and restoring its metadata
 * entries in vCloud Director. getVmMetadata yields the VmMetadata that configureVm and
 * recoverVmMetadata consume. getVappNetworks supplies the target vApp's network names, which
 * configureVm uses to disconnect NICs mapped to other networks. Both configureVm and
 * recoverVmMetadata first wait for the vApp and datacenter to be free, then submit a vCloud task
 * and wait for it, honoring the run context's stop flag. configureVm turns failures into
 * exceptions, while recoverVmMetadata and the helpers only log them.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex136;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.libs.vcloud.model.GuestCustomizationSection;
import com.company.product.libs.vcloud.model.NetworkConfigSection;
import com.company.product.libs.vcloud.model.NetworkConnectionSection;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.VappNetworkConfig;
import com.company.product.libs.vcloud.model.VmNetworkConnection;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.basic.GetMetadataRequest;
import com.company.product.libs.vcloud.service.call.composeVm.ConfigVmRequest;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVcloudVmImportAction extends AbstractVcloudJobObjectAction {

    @Autowired
    protected VirtualMachineService virtualMachineService;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected VappService vappService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    @Qualifier("VcloudRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Returns null instead of throwing on every failure (no savepoint, empty or unparseable
     * metadata, service errors), after logging the cause and a localized error, so callers must
     * check for null. The second value of the pair returned by fromVid is handed to
     * selectSavepoint, or null when fromVid returns null.
     */
    protected VmMetadata getVmMetadata(Job job, SourceObject sourceObject, BackupObject sourceItem) {
        VmMetadata vmMetadata = null;
        try {


            Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
            SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

            if (!spSelectionResult.hasSavepoint()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
            }
            Savepoint sp = spSelectionResult.getSavepoint();

            // When the selection reports that the latest savepoint was forced, the run goes on
            // with that savepoint but raises an error alarm naming the requested vid and the
            // savepoint actually used.
            if (spSelectionResult.isLatestSavepointForced()) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new SelectedSavepointAbsentAlarm(job, sourceObject.getSavepointVid(), sp.getName(), sourceItem,
                                true,
                                eventRenderingService.describe(getActivityType(), job.getHvType())));
            }

            // Gson returns null for null or empty JSON. That case is turned into an exception
            // here, so it is logged with the savepoint uuid through the catch below.
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
            if (vmMetadata == null) {
                throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.vm.metadata.invalid", sp.getUuid()));
            }

        } catch (Throwable t) {
            alerter.error(t);


            alerter.l7error("vcloud.services.job.execution.jo.action.create.vm.fail.metadata");
        }

        return vmMetadata;
    }


    /**
     * Applies the backed-up name, description, NIC connections and guest customization to the
     * recovered VM through one config task. Throws JobRunnerException when the vApp stays busy
     * past the wait, or with the collected reason when the wait is stopped or the task fails. An
     * unexpected response state gives FeatureNotSupportedException. vAppNetworks may be null,
     * which turns off the network-membership check below.
     */
    protected void configureVm(JobObjectRunContext jobObjectRunContext,
                               SourceObject sourceObject,
                               VcloudService vCloudService,
                               VirtualDatacenter vdc,
                               Vapp vApp,
                               String recoveredVmUuid,
                               VmMetadata vmMetadata,
                               List<String> vAppNetworks
    ) throws VcloudDirectorIoException, JobRunnerException {

        //Create networkConnectionSection object.
        NetworkConnectionSection networkConnectionSection = null;
        // A section with no connections is dropped (set to null below), so the config request
        // carries no network changes.
        if (vmMetadata.getNetworkInfos() != null) {
            networkConnectionSection = vCloudService.createNetworkConnectionSection(vmMetadata.getNetworkInfos());

            if (networkConnectionSection != null
                    && networkConnectionSection.getVmNetworkConnections() != null
                    && networkConnectionSection.getVmNetworkConnections().size() > 0) {

                //Get VM nic mapping
                Map<String, String> vmNicMapping = null;
                // Child job objects (vApp-level recovery) keep each NIC on the network name stored
                // in the backup. Standalone VM recovery takes the networks from the component
                // mappings instead.
                if (sourceObject instanceof ChildJobObject) {
                    vmNicMapping = createNicMappingForRecoveryVappMode(networkConnectionSection);
                } else {
                    vmNicMapping = createNicMappingForRecoveryVmMode(sourceObject);
                }


                // Each NIC's target network is looked up by MAC address. Example: vAppNetworks is
                // [net-a] and the MAC maps to net-b, so the NIC is set to the none network with no
                // address allocation and no secondary allocation, and is disconnected. If the MAC
                // has no mapping or maps to a blank name, the NIC is also set to the none network
                // but keeps its allocation modes and connection flag.
                for (VmNetworkConnection networkInfo : networkConnectionSection.getVmNetworkConnections()) {
                    String network = vmNicMapping.get(networkInfo.getMacAddress());
                    if (vAppNetworks != null
                            &&
                            network != null && !vAppNetworks.contains(network)) {
                        networkInfo.setNetwork(VcloudDirectorConstants.NETWORK_NONE);
                        networkInfo.setIpAddressAllocationMode(VcloudDirectorConstants.IP_ADDRESS_ALLOCATION_MODE_NONE);
                        networkInfo.setSecondaryIpAddressAllocationMode(null);
                        networkInfo.setIsConnected(Boolean.toString(false));
                    } else {
                        networkInfo.setNetwork(network == null || network.trim().isEmpty() ? VcloudDirectorConstants.NETWORK_NONE : network);

                        // A NIC attached to a real network but saved with allocation mode none is
                        // switched to DHCP.
                        if (!networkInfo.getNetwork().equals(VcloudDirectorConstants.NETWORK_NONE) && networkInfo.getIpAddressAllocationMode().equals(VcloudDirectorConstants.IP_ADDRESS_ALLOCATION_MODE_NONE)) {
                            networkInfo.setIpAddressAllocationMode(VcloudDirectorConstants.IP_ADDRESS_ALLOCATION_MODE_DHCP);
                        }
                    }
                }

            } else {
                networkConnectionSection = null;
            }
        }

        /**
         * Create GuestCustomization section object
         */
        GuestCustomizationSection guestCustomizationSection = null;
        if (vmMetadata.getGuestCustomizationInfos() != null) {
            guestCustomizationSection = vCloudService.createGuestCustomizationSection(vmMetadata.getGuestCustomizationInfos());

            // When domain join is enabled, the domain user password is overwritten with a fixed
            // literal rather than any value from the metadata. When the admin password is
            // automatic, any stored admin password is cleared.
            if (guestCustomizationSection != null) {
                if (Boolean.parseBoolean(guestCustomizationSection.getJoinDomainEnabled())) {
                    guestCustomizationSection.setDomainUserPassword("$FAKE_PASSWORD$");
                }

                if (Boolean.parseBoolean(guestCustomizationSection.getAdminPasswordAuto())) {
                    guestCustomizationSection.setAdminPassword(null);
                }

            }
        }

        // The job and source item are loaded here only to build the busy-vApp alarm below.
        Job job = gr.reattach(jobObjectRunContext.getJob());
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());


        String failureReason = null;
        // Blocks until the vApp and datacenter have no running work, the context reports stopped,
        // or the wait times out. Only a timeout raises an alarm and throws at once; a stop is
        // reported through failureReason.
        WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);

        if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {

            JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType(), null);
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex136(job, sourceItem, vApp, descriptor));

            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
        } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
            failureReason = response.getState().name();
        } else {

            ConfigVmRequest configVmRequest = vCloudService.createConfigVmRequest(recoveredVmUuid, sourceObject.getTargetName(), vmMetadata.getDescription(), networkConnectionSection, guestCustomizationSection);
            // The task is submitted and then awaited. A task that finishes with a status other
            // than success contributes its error message, and a stop or timeout during the wait
            // contributes the state name.
            TaskResponse taskResponse = vCloudService.configVm(configVmRequest);

            if (taskResponse.isError()) {
                failureReason = taskResponse.getTaskError() == null ? null : taskResponse.getTaskError().getMessage();
            } else if (taskResponse.isSuccess()) {
                //wait for task finishes configuration
                WaitForTaskResponse waitForTaskResponse = vCloudService.waitForTask(taskResponse.getTask(), jobObjectRunContext::isStopped);

                switch (waitForTaskResponse.getState()) {
                    case FINISHED:
                        Task configVmTask = waitForTaskResponse.getTask();
                        if (!configVmTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                            failureReason = configVmTask.getError() == null ? null : configVmTask.getError().getMessage();
                        }
                        break;
                    case STOPPED:
                    case TIMED_OUT:
                        failureReason = waitForTaskResponse.getState().name();
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported state");
                }
            } else {
                throw new FeatureNotSupportedException("unsupported state");
            }

        }

        // Every non-timeout failure ends here, so the message carries the target VM name plus
        // either a task error text or STOPPED/TIMED_OUT.
        if (failureReason != null) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.config.vm.failed", sourceObject.getTargetName(), failureReason));
        }

    }

    /**
     * Copies the metadata entries saved in the backup onto the recovered VM. Unlike configureVm it
     * never throws: a busy vApp, a stop, a failed task or any exception is only logged, so the
     * recovery continues without the metadata. It does nothing when the backup holds no entries.
     */
    protected void recoverVmMetadata(JobObjectRunContext jobObjectRunContext,
                                     SourceObject sourceObject,
                                     VcloudService vCloudService,
                                     VirtualDatacenter vdc,
                                     Vapp vApp,
                                     String recoveredVmUuid,
                                     VmMetadata vmMetadata
    ) {
        try {


            Map<String, List<String>> metadataMap = collectMetadata(vmMetadata);
            if (metadataMap.size() > 0) {

                String failureReason = null;
                WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);

                if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                    failureReason = Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName());

                } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                    failureReason = response.getState().name();
                } else {
                    // Each map entry becomes one metadata item on the VM identified by
                    // recoveredVmUuid. See collectMetadata for the layout of the value list.
                    GetMetadataRequest getMetadataRequest = vCloudService.createAddMetadataRequest(VcloudDirectorConstants.DELETE_VM_URL, recoveredVmUuid, metadataMap);
                    TaskResponse taskResponse = vCloudService.addMetadata(getMetadataRequest);
                    if (taskResponse.isError()) {
                        failureReason = taskResponse.getTaskError() == null ? null : taskResponse.getTaskError().getMessage();
                    } else if (taskResponse.isSuccess()) {
                        WaitForTaskResponse waitForTaskResponse = vCloudService.waitForTask(taskResponse.getTask(), jobObjectRunContext::isStopped);

                        switch (waitForTaskResponse.getState()) {
                            case FINISHED:
                                Task addMetadataTask = waitForTaskResponse.getTask();
                                if (!addMetadataTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                                    failureReason = addMetadataTask.getError() == null ? null : addMetadataTask.getError().getMessage();
                                }
                                break;
                            case STOPPED:
                            case TIMED_OUT:
                                failureReason = waitForTaskResponse.getState().name();
                                break;

                            default:
                                throw new FeatureNotSupportedException("unsupported state");
                        }
                    } else {
                        throw new FeatureNotSupportedException("unsupported state");
                    }
                }

                if (failureReason != null) {
                    alerter.l7error("vcloud.services.job.execution.jo.action.add.metadata.to.vm.failed", sourceObject.getTargetName(), failureReason);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);

            alerter.l7error("vcloud.services.job.execution.jo.action.add.metadata.to.vm.failed");

        }
    }


    /**
     * Returns the network names configured on the vApp, in section order. Returns null when either
     * argument is null, when the section or its network list is missing, or when the call fails.
     * configureVm treats null as no restriction on NIC networks.
     */
    protected List<String> getVappNetworks(VcloudService vCloudService, String vAppUuid) {

        try {

            if (vCloudService == null || vAppUuid == null) return null;

            NetworkConfigSection networkConfigSection = vCloudService.getVAppNetworkConfigSection(vAppUuid);
            if (networkConfigSection == null || networkConfigSection.getVappNetworkConfigs()== null) return null;

            List<String> networks = new ArrayList<>();
            for (VappNetworkConfig networkConfig : networkConfigSection.getVappNetworkConfigs()) {
                networks.add(networkConfig.getNetworkName());
            }

            return networks;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }


    }

    /**
     * Looks up the vCloud entities that already manage the VM with this mor ref and puts the first
     * three returned values into a localized message. Returns null when nothing is found or when
     * the lookup or message building fails, including a result with fewer than three entries.
     */
    protected String resolveBlockedEntities(VcloudService vCloudService, String vmMorRef) {
        try {

            List<String> blockedEntities = vCloudService.findVmByMorRef(vmMorRef);

            if (blockedEntities == null) return null;

            return Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp.mor.already.managed",
                    blockedEntities.get(0), blockedEntities.get(1), blockedEntities.get(2));
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Maps each NIC's MAC address to the network it had in the backup. A later connection with the
     * same MAC overwrites an earlier one.
     */
    private Map<String, String> createNicMappingForRecoveryVappMode(NetworkConnectionSection networkMetadata) {

        Map<String, String> vnicMapping = new HashMap<>();
        if (networkMetadata != null && networkMetadata.getVmNetworkConnections() != null) {
            for (VmNetworkConnection networkConnection : networkMetadata.getVmNetworkConnections()) {
                vnicMapping.put(networkConnection.getMacAddress(), networkConnection.getNetwork());
            }

        }

        return vnicMapping;

    }

    /**
     * Builds entries only from component mappings that are virtual NICs, are marked normal and
     * have a valid target vid. The target network object is loaded, and the mapping resolver gives
     * the identifier used for it. The source identifier is the key, so it must match the MAC
     * address that configureVm looks up.
     */
    private Map<String, String> createNicMappingForRecoveryVmMode(SourceObject sourceObject) {

        Map<String, String> vnicMapping = new HashMap<>();

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {

            if (InventoryTypeService.isVirtualNic(cm.getSourceVid())
                    && cm.isNormal()
                    && ValidationUtils.isValidVid(cm.getTargetVid())) {

                Net network = InventoryUtils.getExisting(gr, cm.getTargetVid());
                String targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(network);
                vnicMapping.put(cm.getSourceIdentifier(), targetNetworkIdentifier);
            }
        }

        return vnicMapping;
    }

    /**
     * Turns the metadata list into key-to-value-list entries. Example: an entry with type and
     * value but no domain fields gives a two-item list. If either domainVisibility or domainValue
     * is set, both are appended, so a four-item list may end in null. A repeated key keeps only
     * its last entry.
     */
    private Map<String, List<String>> collectMetadata(VmMetadata vmMetadata) {

        Map<String, List<String>> metadataMap = new HashMap<>();
        if (vmMetadata.getMetadatas() != null && vmMetadata.getMetadatas().size() > 0) {
            for (VmMetadata.Metadata metadata : vmMetadata.getMetadatas()) {
                //metaValues[0] -> type, metaValues[1] -> value, metaValues[2] -> domainVisibility, metaValues[3] -> domainValue
                List<String> metaValues = new ArrayList<>();
                metaValues.add(metadata.getType());
                metaValues.add(metadata.getValue());
                if (metadata.getDomainVisibility() != null || metadata.getDomainValue() != null) {
                    metaValues.add(metadata.getDomainVisibility());
                    metaValues.add(metadata.getDomainValue());
                }

                metadataMap.put(metadata.getKey(), metaValues);
            }
        }
        return metadataMap;
    }
}
