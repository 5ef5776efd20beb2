/*
 * Gathers Hyper-V usage figures for a product usage report: discovered clusters and standalone
 * hosts, every stored host, hosts and clusters assigned to tenants in multitenancy mode, and
 * per-job backup and replication counts. Each update method reads entities through the generic
 * resolver and the host, cluster and VM services, builds bundle DTOs, and writes totals into the
 * report object it is given. updateJobInfo adds one job's numbers to the totals already in
 * JobInfo. It returns a JobInfoContext whose host-UUID sets, when passed into the next call, keep
 * a host's sockets from being added twice. Every method wraps any Throwable in
 * ProductUsageServiceException.
 */
package com.company.product.hypervisors.hyperv.productusage;

import com.company.product.api.support.productUsageBundle.AssignedHypervCluster;
import com.company.product.api.support.productUsageBundle.AssignedHypervHost;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredHypervHost;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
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

import intel.management.wsman.core.services.HypervHostService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HypervProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {
    /**
     * Used both to load all entities of a type and to reattach a VM's host before its fields are
     * read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private HostService hyperVHostService;
    @Autowired
    private ClusterService hyperVClusterService;
    @Autowired
    private VirtualMachineService hyperVVirtualMachineService;
    @Autowired
    private JobService jobService;


    /**
     * Walks every discovery item. An item that resolves to a cluster counts as one cluster and
     * adds one list entry per cluster host. Any other item contributes the hosts discovered
     * directly under it, each counted and listed.
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            int noOfDiscoveredHyperVHost = 0;
            int noOfDiscoveredHyperVCluster = 0;
            List<DiscoveredHypervHost> discoveredHypervHostList = new ArrayList<>();
            List<DiscoveredHypervCluster> discoveredHypervClusterList = new ArrayList<>();
            List<HypervDiscoveryItem> hypervDiscoveryItemList = gr.getAll(HypervDiscoveryItem.class);

            // With no items, both counters stay zero and both lists stay empty, but the report
            // fields below are still set.
            if (!hypervDiscoveryItemList.isEmpty()) {
                for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItemList) {

                    HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);
                    if (hypervCluster != null) {
                        // The cluster counter grows once per item, while the list grows once per
                        // host. For example, a cluster with 3 hosts gives a count of 1 and 3 list
                        // entries.
                        noOfDiscoveredHyperVCluster = noOfDiscoveredHyperVCluster + 1;

                        List<HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);
                        for (HypervHost host : clusterHosts) {
                            // Cluster entries carry only one host's socket and VM counts, without
                            // a version.
                            DiscoveredHypervCluster discoveredHypervCluster = new DiscoveredHypervCluster()
                                    .setNoOfSocket(host.getSocketCount())
                                    .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                            discoveredHypervClusterList.add(discoveredHypervCluster);
                        }
                    } else {
                        List<HypervHost> hypervHostList = hyperVHostService.getByDiscoveryItemDirectly(hypervDiscoveryItem);
                        // The host count grows by the size of each item's direct host list. For
                        // example, items with 2 and 1 direct hosts give 3.
                        noOfDiscoveredHyperVHost = noOfDiscoveredHyperVHost + hypervHostList.size();

                        for (HypervHost host : hypervHostList) {
                            // The version name is mapped from the host's raw version through
                            // HypervHostService.
                            DiscoveredHypervHost discoveredHypervHost = new DiscoveredHypervHost()
                                    .setVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                                    .setNoOfSocket(host.getSocketCount())
                                    .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                            discoveredHypervHostList.add(discoveredHypervHost);
                        }
                    }
                }
            }

            // The HyperV flag comes from the discovery service's own item count, a separate query
            // from the list walked above.
            discoveredInventoryData.setHyperV(hypervDiscoveryService.getDiscoveryItemCount() > 0)
                    .setNoOfDiscoveredHyperVClusters(noOfDiscoveredHyperVCluster)
                    .setNoOfDiscoveredHyperVHosts(noOfDiscoveredHyperVHost)
                    .setDiscoveredHypervClusterList(discoveredHypervClusterList)
                    .setDiscoveredHypervHostList(discoveredHypervHostList);
        } catch (Throwable t) {
            // Errors as well as exceptions are caught here and rethrown wrapped.
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Builds one bundle entry per stored Hyper-V host, with hypervisor type, version name, socket
     * count and VM count.
     */
    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            // The bundle class is written fully qualified because its simple name clashes with the
            // imported model HypervHost.
            List<com.company.product.api.support.productUsageBundle.HypervHost> hyperVHostList = new ArrayList<>();
            List<HypervHost> hypervHostList = gr.getAll(HypervHost.class);
            for (HypervHost hypervHost : hypervHostList) {
                com.company.product.api.support.productUsageBundle.HypervHost hyperVHost = new com.company.product.api.support.productUsageBundle.HypervHost()
                        .setHyperVHypervisorType(hypervHost.getHvType().getValue())
                        .setHyperVHypervisorVersion(HypervHostService.getHypervVersion(hypervHost.getVersion()).getName())
                        .setNoOfHyperVSocket(hypervHost.getSocketCount())
                        .setNoOfVmsHyperV(hyperVVirtualMachineService.countByHost(hypervHost));
                hyperVHostList.add(hyperVHost);
            }
            // This count is the number of host rows returned by getAll, not a separate cluster
            // count. For example, 4 hosts in one cluster give 4.
            inventoryData.setNoOfHyperVHostCluster(hypervHostList.size())
                    .setHyperVHost(hyperVHostList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Outside multitenancy mode nothing is read, and the tenant data receives zero counts and
     * empty lists.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
        try {
            boolean isMtMode = MultitenancyInfoService.isMultitenancyModeEnabled();
            List<AssignedHypervHost> assignedHypervHostList = new ArrayList<>();
            List<AssignedHypervCluster> assignedHypervClusterList = new ArrayList<>();
            int noOfAssignedHypervHosts = 0;
            int noOfAssignedHypervClusters = 0;
            if (isMtMode) {
                List<HypervHost> hyperVHosts = gr.getAll(HypervHost.class);
                // Counts Hyper-V hosts assigned to tenant
                for (HypervHost host : hyperVHosts) {
                    // Each host is tested for tenant assignment on its own. Only assigned hosts
                    // are counted and listed.
                    if (MultiTenantUtils.isAssignedHost(host)) {
                        noOfAssignedHypervHosts = noOfAssignedHypervHosts + 1;
                        AssignedHypervHost assignedHyperVHost = new AssignedHypervHost()
                                .setHypervisorVersion(HypervHostService.getHypervVersion(host.getVersion()).getName())
                                .setNoOfSocket(host.getSocketCount())
                                .setNoOfVmsInHyperVHosts(hyperVVirtualMachineService.countByHost(host));
                        assignedHypervHostList.add(assignedHyperVHost);
                    }
                }
                // Counts Hyper-V clusters assigned to tenant
                List<HypervDiscoveryItem> hypervDiscoveryItems = gr.getAll(HypervDiscoveryItem.class);
                for (HypervDiscoveryItem hypervDiscoveryItem : hypervDiscoveryItems) {
                    // Cluster assignment is judged on the discovery item, not on the cluster or
                    // its hosts.
                    if (MultiTenantUtils.isAssignedDiscoveryItem(hypervDiscoveryItem)) {
                        HypervCluster hypervCluster = hyperVClusterService.getByDiscoveryItem(hypervDiscoveryItem);
                        if (hypervCluster != null) {
                            // As in the discovered data, each assigned cluster counts once but
                            // adds one list entry per host.
                            noOfAssignedHypervClusters = noOfAssignedHypervClusters + 1;
                            List<HypervHost> clusterHosts = hyperVHostService.getByCluster(hypervCluster);
                            for (HypervHost host : clusterHosts) {
                                AssignedHypervCluster assignedHypervCluster = new AssignedHypervCluster()
                                        .setNoOfSocket(host.getSocketCount())
                                        .setNoOfVm(hyperVVirtualMachineService.countByHost(host));
                                assignedHypervClusterList.add(assignedHypervCluster);
                            }
                        }
                    }
                }
            }
            tenantInventoryData.setNoOfAssignedHypervHosts(noOfAssignedHypervHosts)
                    .setAssignedHyperVHost(assignedHypervHostList)
                    .setNoOfAssignedHypervClusters(noOfAssignedHypervClusters)
                    .setAssignedHypervCluster(assignedHypervClusterList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Adds one job's counts to the running totals in jobInfo. On the first call, when a statistics
     * slot is still null, it also fills each Hyper-V statistic slot. The returned context must be
     * passed back on the next call so that hosts already counted are not counted again.
     */
    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext jobInfoContext) throws ProductUsageServiceException {
        try {
            // A null context starts with empty UUID sets, so every host in this job counts as new.
            if (jobInfoContext == null) {
                jobInfoContext = new JobInfoContext();
            }
            // This is the same object as the incoming context. It is mutated in place and
            // returned.
            JobInfoContext childContext = jobInfoContext;
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            int noOfHyperVBackupJobs = 0;
            int noOfSocketsHyperVBackupJobs = 0;
            int noOfVmsHyperVBackupJobs = 0;
            int noOfHyperVReplicationJobs = 0;
            int noOfSocketsHyperVReplicationJobs = 0;
            int noOfVmsHyperVReplicationJobs = 0;
            // Only BACKUP and REPLICATION jobs add counts. Other job types leave the six counters
            // at zero and are added as zeros, but they still run the statistics steps below.
            switch (job.getType()) {
                case BACKUP:
                    noOfHyperVBackupJobs = noOfHyperVBackupJobs + 1;
                    for (JobObject jobObject : jobObjects) {
                        // Only job objects whose source id is a VM are counted. A VM id that no
                        // longer resolves is skipped.
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                // The host is reattached to the resolver before its UUID and
                                // socket count are read.
                                HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                // The VM is counted before the duplicate check, so every VM
                                // counts, while sockets count once per host UUID. For example, VMs
                                // A and B on host H (2 sockets) plus VM C on H2 (4 sockets) give 3
                                // VMs and 6 sockets. A later backup job with a VM on H then adds 1
                                // VM and 0 sockets.
                                noOfVmsHyperVBackupJobs = noOfVmsHyperVBackupJobs + 1;
                                if (childContext.countedHyperVBackup.contains(hypervHost.getUuid())) {
                                    continue;
                                }
                                noOfSocketsHyperVBackupJobs = noOfSocketsHyperVBackupJobs + hypervHost.getSocketCount();
                                childContext.countedHyperVBackup.add(hypervHost.getUuid());
                            }
                        }
                    }
                    break;
                case REPLICATION:
                    noOfHyperVReplicationJobs = noOfHyperVReplicationJobs + 1;
                    for (JobObject jobObject : jobObjects) {
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                // Replication uses its own UUID set. A host already counted for
                                // backup still adds its sockets to the replication total.
                                noOfVmsHyperVReplicationJobs = noOfVmsHyperVReplicationJobs + 1;
                                HypervHost hypervHost = gr.reattach(virtualMachine.getHost());
                                if (childContext.countedHyperVReplication.contains(hypervHost.getUuid())) {
                                    continue;
                                }
                                noOfSocketsHyperVReplicationJobs = noOfSocketsHyperVReplicationJobs + hypervHost.getSocketCount();
                                childContext.countedHyperVReplication.add(hypervHost.getUuid());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Basic info is requested with the BACKUP type and Hyper-V for every job. Below, it is
            // only ever appended to the backup statistics.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, job);
            // Each counter is added to the value already in jobInfo, so the totals build up across
            // calls.
            jobInfo.setNoOfHyperVBackupJobs(jobInfo.getNoOfHyperVBackupJobs() + noOfHyperVBackupJobs)
                    .setNoOfSocketsInHypervBackupJobs(jobInfo.getNoOfSocketsInHypervBackupJobs() + noOfSocketsHyperVBackupJobs)
                    .setNoOfVmsInHypervBackupJobs(jobInfo.getNoOfVmsInHypervBackupJobs() + noOfVmsHyperVBackupJobs)
                    .setNoOfHyperVReplicationJobs(jobInfo.getNoOfHyperVReplicationJobs() + noOfHyperVReplicationJobs)
                    .setNoOfSocketsInHyperVReplicationJobs(jobInfo.getNoOfSocketsInHyperVReplicationJobs() + noOfSocketsHyperVReplicationJobs)
                    .setNoOfVmsInHyperVReplicationJobs(jobInfo.getNoOfVmsInHyperVReplicationJobs() + noOfVmsHyperVReplicationJobs);

            // On the first call, the backup statistics are looked up under the key formed by the
            // job-type name plus the hypervisor name, here "BACKUP" + "HYPERV". A missing key
            // yields an empty JobStatisticInfo.
            if (jobInfo.getHypervBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.HYPERV));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }

                // A fresh ArrayList is set here so that later calls can append to it in the else
                // branch.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                JobStatisticInfo jobStatisticInfo = jobInfo.getHypervBackupJobStatisticInfo();
                if (basicJobInfo != null) {
                    // On later calls, this job's basic info is appended to the list already held;
                    // the other statistic fields are left as they are.
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            }

            // The remaining four statistic slots are looked up only while still null. Once set,
            // later calls leave them unchanged.
            if (jobInfo.getHypervFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getHypervRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getFlashBootForHypervJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.FLASH_BOOT), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setFlashBootForHypervJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.FLASH_BOOT.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getHypervReplicationJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.REPLICATION), Collections.singletonList(CommonConstants.HvType.HYPERV));
                jobInfo.setHypervReplicationJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.REPLICATION.name() + CommonConstants.HvType.HYPERV.name(), new JobStatisticInfo()));
            }
            return childContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // A single new instance is placed in every slot that was null, so those slots share
            // one object and a change through one shows in the others.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if (jobInfo.getHypervBackupJobStatisticInfo() == null) {
                jobInfo.setHypervBackupJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setHypervFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervRecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo.setHypervRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getFlashBootForHypervJobStatisticInfo() == null) {
                jobInfo.setFlashBootForHypervJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getHypervReplicationJobStatisticInfo() == null) {
                jobInfo.setHypervReplicationJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public boolean supportsReplicationFromBackup() {
        // Returns true unconditionally.
        return true;
    }
}
