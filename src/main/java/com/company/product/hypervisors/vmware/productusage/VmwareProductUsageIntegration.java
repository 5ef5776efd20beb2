/*
 * Fills product-usage report objects with VMware figures: discovered vCenters and standalone
 * hosts, every stored ESXi host, tenant-assigned hosts and vCenters, and running per-job backup
 * and replication totals. Each update method reads entities through the generic resolver and the
 * discovery services. It sums socket counts and per-host VM counts from countByEsxHost, using only
 * the first value of the returned pair. updateJobInfo creates a JobInfoContext when given null and
 * returns that same object; passing it back into later calls lets them skip hosts whose sockets
 * were already added. Every method wraps any Throwable in ProductUsageServiceException.
 */
package com.company.product.hypervisors.vmware.productusage;

import com.company.product.api.support.productUsageBundle.AssignedEsxiHost;
import com.company.product.api.support.productUsageBundle.AssignedVmware;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredVmwareCenterServer;
import com.company.product.api.support.productUsageBundle.DiscoveredVmwareStandaloneHost;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.api.support.productUsageBundle.VmwareHost;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.constants.CommonConstants.HvType.VMWARE;
import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP;
import static com.company.product.services.job.management.core.model.Job.TYPE.FLASH_BOOT;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS_FROM_TAPE;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICATION;

@Component
public class VmwareProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {

    /**
     * Resolver used to list all entities of a class, to reattach a VM's host before its UUID and
     * sockets are read, and as the lookup source for InventoryUtils.get.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private JobService jobService;

    /**
     * Each discovery item is classed by whether a VirtualCenter exists for it. Example: item 1 has
     * a vCenter over host A (2 sockets, 5 VMs) and host B (1 socket, 3 VMs), and item 2 has none
     * but owns host C (4 sockets, 2 VMs). This gives 1 vCenter entry with 3 sockets and 8 VMs,
     * plus 1 standalone entry with 1 host, 4 sockets and 2 VMs.
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData)
            throws ProductUsageServiceException {
        try {
            int noOfVCenterServer = 0;
            int noOfEsxiVmware = 0;
            List<DiscoveredVmwareCenterServer> discoveredVmwareCenterServerList = new ArrayList<>();
            List<DiscoveredVmwareStandaloneHost> discoveredVmwareStandaloneHostList = new ArrayList<>();
            // This list only drives the vCenterServer flag, so that flag is true for any stored
            // VirtualCenter, whether or not a discovery item resolves to it.
            List<VirtualCenter> virtualCenterList = gr.getAll(VirtualCenter.class);
            List<VmwareDiscoveryItem> vmwareDiscoveryItemList = gr.getAll(VmwareDiscoveryItem.class);
            // With no discovery items, both lists stay empty and both counts stay zero, but the
            // vmVsphere flag below is still taken from the discovery service.
            if(!vmwareDiscoveryItemList.isEmpty()){
                for(VmwareDiscoveryItem vmwareDiscoveryItem : vmwareDiscoveryItemList){
                    // A non-null VirtualCenter decides the vCenter branch; the same lookup is
                    // repeated on the next lines to obtain it.
                    if(virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem) != null){
                        noOfVCenterServer++;
                        VirtualCenter virtualCenter = virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem);
                        String version = virtualCenter.getVersion();
                        List<EsxHost> esxHostList = esxHostService.getByVc(virtualCenter);
                        int noOfSocket = 0;
                        int noOfVm = 0;
                        // The set is created per vCenter, so it stops a host listed twice under
                        // one vCenter from being summed twice. It does not dedupe across different
                        // vCenters.
                        Set<String> countedHost = new HashSet<>();
                        for (EsxHost esxHost : esxHostList) {
                            // Example: hosts A, A, B with 2, 2 and 1 sockets add up to 3 sockets,
                            // and the VMs of A are counted once.
                            if (countedHost.contains(esxHost.getUuid())) {
                                continue;
                            }
                            countedHost.add(esxHost.getUuid());
                            noOfSocket += esxHost.getSocketCount();
                            // Only the first value of the pair is added as the host's VM count.
                            Pair<Integer, Integer> countResult =
                                    virtualMachineService.countByEsxHost(esxHost, false);
                            noOfVm += countResult.getOne();
                        }
                        DiscoveredVmwareCenterServer discoveredVmwareCenterServer =
                                new DiscoveredVmwareCenterServer()
                                        .setNoOfDiscoveredSockets(noOfSocket)
                                        .setNoOfDiscoveredVms(noOfVm)
                                        .setVersionOfVmwareCenter(version);
                        discoveredVmwareCenterServerList.add(discoveredVmwareCenterServer);
                    }else{
                        // Standalone branch: hosts are summed without a UUID check, unlike the
                        // vCenter branch above.
                        noOfEsxiVmware++;
                        int noOfSocket = 0;
                        int noOfVm = 0;
                        // Stays null when the item has no hosts. Otherwise it ends as the version
                        // of the last host iterated.
                        String version = null;
                        for(EsxHost esxHost : esxHostService.getByDi(vmwareDiscoveryItem)){
                            noOfSocket += esxHost.getSocketCount();
                            Pair<Integer, Integer> countResult =
                                    virtualMachineService.countByEsxHost(esxHost, false);
                            noOfVm += countResult.getOne();
                            version = esxHost.getIdentityInfo().getVersion();
                        }
                        // The host count comes from a second getByDi call and counts every
                        // returned host.
                        DiscoveredVmwareStandaloneHost discoveredVmwareStandaloneHost =
                                new DiscoveredVmwareStandaloneHost()
                                        .setVersion(version)
                                        .setNoOfESXiHosts(esxHostService.getByDi(vmwareDiscoveryItem).size())
                                        .setNoOfDiscoveredVms(noOfVm)
                                        .setNoOfDiscoveredSockets(noOfSocket);
                        discoveredVmwareStandaloneHostList.add(discoveredVmwareStandaloneHost);
                    }
                }
            }
            // The report object is written only after every item is processed, so an exception
            // leaves it untouched. standaloneVmwareESXi is true once at least one item had no
            // VirtualCenter.
            discoveredInventoryData
                    .setVmVsphere(vmwareDiscoveryService.getDiscoveryItemCount() > 0)
                    .setVCenterServer(!virtualCenterList.isEmpty())
                    .setNoOfDiscoveredVmwareVcenters(noOfVCenterServer)
                    .setDiscoveredVmwareCenterServerList(discoveredVmwareCenterServerList)
                    .setStandaloneVmwareESXi(noOfEsxiVmware > 0)
                    .setNoOfStandaloneVmware(noOfEsxiVmware)
                    .setDiscoveredVmwareStandaloneHostList(discoveredVmwareStandaloneHostList);

        }catch (Throwable t) {
            // Wraps everything, including Errors, so callers handle a single checked exception
            // type.
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Builds one VmwareHost per stored EsxHost, with no UUID dedupe. Example: three stored hosts
     * give three entries and a host count of 3, even if two of them share a UUID.
     */
    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<VmwareHost> vmwareHostList = new ArrayList<>();
            List<EsxHost> esxHostList = gr.getAll(EsxHost.class);
            for(EsxHost esxHost : esxHostList){
                // The hypervisor type is the value of the host's hvType; the version comes from
                // the host's identity info.
                VmwareHost vmwareHost = new VmwareHost()
                        .setVMwareHostHypervisorType(esxHost.getHvType().getValue())
                        .setVMwareHostHypervisorVersion(esxHost.getIdentityInfo().getVersion())
                        .setNoOfVmwareHostSocket(esxHost.getSocketCount())
                        .setNoOfVmsVMwareHost(virtualMachineService.countByEsxHost(esxHost, false).getOne());
                vmwareHostList.add(vmwareHost);
            }
            // As in the discovered-inventory method, the target is only written when every host
            // was read without an exception.
            inventoryData
                    .setNoOfVmVcenterESXihosts(esxHostList.size())
                    .setVmwareHost(vmwareHostList);
        }catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Assigned hosts and assigned vCenters are evaluated separately, so an assigned host is
     * counted among assigned hosts even when it also sits under an assigned vCenter.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
        try {
            // Outside multitenancy mode, the tenant data is still written, with zero counts and
            // empty lists.
            boolean isMtMode = MultitenancyInfoService.isMultitenancyModeEnabled();
            List<AssignedVmware> assignedVmwareList = new ArrayList<>();
            List<AssignedEsxiHost> assignedEsxiHostList = new ArrayList<>();
            int noOfAssignedVCenters = 0;
            int noOfAssignedEsxiHosts = 0;
            if (isMtMode) {
                List<EsxHost> esxHostList = gr.getAll(EsxHost.class);
                for(EsxHost esxHost : esxHostList){
                    // Only hosts that MultiTenantUtils reports as assigned are counted and listed;
                    // each one gets its own entry.
                    if(MultiTenantUtils.isAssignedHost(esxHost)){
                        noOfAssignedEsxiHosts++;
                        AssignedEsxiHost assignedEsxiHost = new AssignedEsxiHost()
                                .setVersion(esxHost.getIdentityInfo().getVersion())
                                .setNoOfSocket(esxHost.getSocketCount())
                                .setNoOfVm(virtualMachineService.countByEsxHost(esxHost, false).getOne());
                        assignedEsxiHostList.add(assignedEsxiHost);
                    }
                }
                List<VmwareDiscoveryItem> vmwareDiscoveryItemList = gr.getAll(VmwareDiscoveryItem.class);
                for(VmwareDiscoveryItem vmwareDiscoveryItem : vmwareDiscoveryItemList){
                    // An assigned discovery item with no VirtualCenter adds nothing; there is no
                    // standalone case for tenants.
                    if(MultiTenantUtils.isAssignedDiscoveryItem(vmwareDiscoveryItem)){
                        if(virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem) != null){
                            noOfAssignedVCenters++;
                            VirtualCenter virtualCenter = virtualCenterService.getWithDiscoveryItem(vmwareDiscoveryItem);
                            String version = virtualCenter.getVersion();
                            List<EsxHost> esxHosts = esxHostService.getByVc(virtualCenter);
                            int noOfSocket = 0;
                            int noOfVm = 0;
                            // Sums over every host of the vCenter without the UUID check used in
                            // the discovered-inventory path.
                            for (EsxHost esxHost : esxHosts) {
                                noOfSocket += esxHost.getSocketCount();
                                Pair<Integer, Integer> countResult =
                                        virtualMachineService.countByEsxHost(esxHost, false);
                                noOfVm += countResult.getOne();
                            }
                            AssignedVmware assignedVmware = new AssignedVmware()
                                    .setHypervisorVersion(version)
                                    .setNoOfSocket(noOfSocket)
                                    .setNoOfVmsInVmwareHost(noOfVm);
                            assignedVmwareList.add(assignedVmware);
                        }
                    }

                }
            }
            // Counts and lists are set together, so each count equals the size of its list.
            tenantInventoryData
                    .setNoOfAssignedVcenters(noOfAssignedVCenters)
                    .setAssignedVMware(assignedVmwareList)
                    .setNoOfAssignedEsxiHosts(noOfAssignedEsxiHosts)
                    .setAssignedEsxiHost(assignedEsxiHostList);
        }catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Only BACKUP and REPLICATION jobs change the job, VM and socket totals; every job type still
     * reaches the statistic sections below. Example with an empty context: a backup job with VMs
     * v1 and v2 on host H (2 sockets) and v3 on host K (1 socket) adds 1 job, 3 VMs and 3 sockets.
     * A later backup job with v4 on H then adds 1 job, 1 VM and 0 sockets.
     */
    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context)
            throws ProductUsageServiceException {
        try {
            // A null context starts a fresh set of counted hosts, so the first call counts every
            // host.
            if (context == null) {
                context = new JobInfoContext();
            }
            // Alias, not a copy: UUIDs added below change the caller's context, which is also the
            // return value.
            JobInfoContext childContext = context;
            // Collected for every job type, even though only the two counting cases read it.
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);

            // Per-job deltas start at zero and are added onto the running totals in jobInfo after
            // the switch.
            int noOfVMwareBackupJobs = 0, noOfSocketsVMwareBackupJobs = 0, noOfVmsVMwareBackupJobs = 0;
            int noOfVmsVMwareReplicationJobs = 0,noOfSocketsVMwareReplicationJobs = 0, noOfVMwareReplicationJobs = 0;
            switch (job.getType()) {
                case BACKUP:
                    noOfVMwareBackupJobs++;
                    for (JobObject jobObject : jobObjects) {
                        // Only objects whose source is a VM that resolves to a non-null
                        // VirtualMachine are counted.
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                // The VM is counted before the host check, so every resolved VM
                                // adds to the VM total.
                                noOfVmsVMwareBackupJobs++;
                                EsxHost esxHost = gr.reattach(virtualMachine.getHost());
                                // The skip drops only the socket addition. A host seen in any
                                // earlier backup call through the same context contributes sockets
                                // once.
                                if (childContext.countedVmwareBackup.contains(esxHost.getUuid())) {
                                    continue;
                                }
                                // The socket count is added before the UUID is recorded, so the
                                // first VM seen on a host is the one that adds its sockets.
                                noOfSocketsVMwareBackupJobs += esxHost.getSocketCount();
                                childContext.countedVmwareBackup.add(esxHost.getUuid());
                            }
                        }
                    }
                    break;
                case REPLICATION:
                    noOfVMwareReplicationJobs++;
                    // Replication uses its own set, so a host already counted for backup still
                    // adds its sockets to the replication total.
                    for (JobObject jobObject : jobObjects) {
                        if(InventoryTypeService.isVm(jobObject.getSourceVid())){
                            VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getSourceVid());
                            if(virtualMachine != null){
                                noOfVmsVMwareReplicationJobs++;
                                EsxHost esxHost = gr.reattach(virtualMachine.getHost());
                                if(childContext.countedVmwareReplication.contains(esxHost.getUuid())){
                                    continue;
                                }
                                // Same order as the backup case: the socket count is added, then
                                // the UUID is recorded so later replication VMs on this host skip
                                // it.
                                noOfSocketsVMwareReplicationJobs += esxHost.getSocketCount();
                                childContext.countedVmwareReplication.add(esxHost.getUuid());
                            }
                        }
                    }
                    break;
                // Other job types leave all six deltas at zero, so the totals below are unchanged.
                default:
                    break;
            }

            // Requested with BACKUP and VMWARE whatever the job's type; a null result adds nothing
            // to the backup statistic list.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, job);
            // Each total is its current value plus this job's delta, so the deltas of the job type
            // that did not run add zero.
            jobInfo
                    .setNoOfVMwareBackupJobs(jobInfo.getNoOfVMwareBackupJobs() + noOfVMwareBackupJobs)
                    .setNoOfVmsVMwareInBackupJobs(jobInfo.getNoOfVmsVMwareInBackupJobs() + noOfVmsVMwareBackupJobs)
                    .setNoOfSocketsInVMwareBackupJobs(jobInfo.getNoOfSocketsInVMwareBackupJobs() + noOfSocketsVMwareBackupJobs)
                    .setNoOfVmsInVMwareReplicationJobs(jobInfo.getNoOfVmsInVMwareReplicationJobs() + noOfVmsVMwareReplicationJobs)
                    .setNoOfSocketsInVMwareReplicationJobs(jobInfo.getNoOfSocketsInVMwareReplicationJobs() + noOfSocketsVMwareReplicationJobs)
                    .setNoOfVMwareReplicationJobs(jobInfo.getNoOfVMwareReplicationJobs() + noOfVMwareReplicationJobs);

            // The first call builds the backup statistic from the map, keyed by enum names joined
            // together, for example "BACKUP" + "VMWARE" gives "BACKUPVMWARE". If that key is
            // absent, a new JobStatisticInfo is used. Its basicJobInfos is replaced by a fresh
            // list holding only this job's entry.
            if (jobInfo.getVmwareBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(BACKUP),
                                Collections.singletonList(VMWARE));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(
                        BACKUP.name() + VMWARE.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if(basicJobInfo != null){
                    basicJobInfos.add(basicJobInfo);
                }
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setVmwareBackupJobStatisticInfo(jobStatisticInfo);
            }
            else {
                // Later calls append this job's entry to the list set when the statistic was first
                // created.
                JobStatisticInfo jobStatisticInfo = jobInfo.getVmwareBackupJobStatisticInfo();
                if(basicJobInfo != null){
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setVmwareBackupJobStatisticInfo(jobStatisticInfo);
            }

            // The remaining four statistics are fetched once, when still null, and are not changed
            // per job afterwards.
            if (jobInfo.getVmwareFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(RECOVERY_VMS),
                                Collections.singletonList(VMWARE));
                jobInfo.setVmwareFullRecoveryJobStatisticInfo(
                        jobTypeAndHvTypeToJob.getOrDefault(RECOVERY_VMS.name() + VMWARE.name(),
                                new JobStatisticInfo()));
            }

            // Same lookup pattern, keyed by RECOVERY_VMS_FROM_TAPE plus VMWARE.
            if (jobInfo.getVmwareRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(RECOVERY_VMS_FROM_TAPE),
                                Collections.singletonList(VMWARE));
                jobInfo.setVmwareRecoveryFromTapeJobStatisticInfo(
                        jobTypeAndHvTypeToJob.getOrDefault(RECOVERY_VMS_FROM_TAPE.name()+VMWARE.name(),
                                new JobStatisticInfo()));
            }

            // Same lookup pattern, keyed by FLASH_BOOT plus VMWARE.
            if (jobInfo.getFlashBootForVmwareJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(FLASH_BOOT),
                                Collections.singletonList(VMWARE));
                jobInfo.setFlashBootForVmwareJobStatisticInfo(
                        jobTypeAndHvTypeToJob.getOrDefault(FLASH_BOOT.name()+VMWARE.name(),
                                new JobStatisticInfo()));
            }

            // Same lookup pattern, keyed by REPLICATION plus VMWARE.
            if (jobInfo.getVmwareReplicationJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(REPLICATION),
                                Collections.singletonList(VMWARE));
                jobInfo.setVmwareReplicationJobStatisticInfo(
                        jobTypeAndHvTypeToJob.getOrDefault(REPLICATION.name() + VMWARE.name(),
                                new JobStatisticInfo()));
            }
            // Returns the same context object it was given or created, now holding the UUIDs added
            // by this job.
            return childContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills only null sections and leaves existing ones as they are. Any section set here makes
     * updateJobInfo skip its map lookup for that section.
     */
    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // One instance is shared by every section filled in this call, so a change made
            // through one of them shows in the others.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if(jobInfo.getVmwareBackupJobStatisticInfo() == null){
                jobInfo.setVmwareBackupJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getVmwareFullRecoveryJobStatisticInfo() == null){
                jobInfo.setVmwareFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getVmwareRecoveryFromTapeJobStatisticInfo() == null){
                jobInfo.setVmwareRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getFlashBootForVmwareJobStatisticInfo() == null){
                jobInfo.setFlashBootForVmwareJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getVmwareReplicationJobStatisticInfo() == null){
                jobInfo.setVmwareReplicationJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Returns true for this integration in every case.
     */
    @Override
    public boolean supportsReplicationFromBackup() {
        return true;
    }
}
