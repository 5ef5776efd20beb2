/*
 * Fills product-usage reports with Proxmox data: discovered clusters and standalone hosts with
 * socket and VM counts, every stored Proxmox host as inventory, and running totals of backup and
 * replication jobs with their VMs and sockets. Each updateJobInfo call adds one job's numbers onto
 * the shared JobInfo and returns a JobInfoContext whose host-UUID sets the caller passes back in,
 * so a host's sockets are added once per job kind across calls. It also fills five per-type job
 * statistic slots the first time each is found null, and setDefaultStatisticInfo puts an empty
 * object into any slot still null. Every overriding method except the tenant one wraps any
 * Throwable in ProductUsageServiceException.
 */
package com.company.product.hypervisors.proxmox.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredProxmoxCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredProxmoxHost;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators are field-injected, so it only works once the container has
 * wired them; the type parameter is the state threaded through updateJobInfo calls.
 */
@Component
public class ProxmoxProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {

    /**
     * Generic data access used to load every discovery item and host, fetch a VM by its id and
     * reattach a VM's host.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    @Autowired
    private HostService proxmoxHostService;

    @Autowired
    private ClusterService proxmoxClusterService;

    @Autowired
    private VirtualMachineService proxmoxVirtualMachineService;

    @Autowired
    private JobService jobService;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {

        try {
            int noOfDiscoveredProxmoxHost = 0;
            int noOfDiscoveredProxmoxCluster = 0;
            List<DiscoveredProxmoxHost> discoveredProxmoxHostList = new ArrayList<>();
            List<DiscoveredProxmoxCluster> discoveredProxmoxClusterList= new ArrayList<>();

            // An empty result skips the loop, leaving both counts at zero and both lists empty,
            // while the Proxmox flag is still set below.
            List<ProxmoxDiscoveryItem> proxmoxDiscoveryItemList = gr.getAll(ProxmoxDiscoveryItem.class);
            if (!proxmoxDiscoveryItemList.isEmpty()) {
                for (ProxmoxDiscoveryItem proxmoxDiscoveryItem: proxmoxDiscoveryItemList) {
                    ProxmoxCluster proxmoxCluster = proxmoxClusterService.getByDiscoveryItem(proxmoxDiscoveryItem);
                    if (proxmoxCluster != null) { //This discovery item is a cluster
                        // A cluster counts as one whatever its number of hosts, and its hosts are
                        // not added to the host count or host list.
                        noOfDiscoveredProxmoxCluster++;
                        List<ProxmoxHost> clusterHosts = proxmoxHostService.getByCluster(proxmoxCluster);
                        int totalSocketCount = 0;
                        int totalVmCount = 0;
                        for (ProxmoxHost host : clusterHosts) {
                            totalSocketCount += host.getSocketCount();
                            totalVmCount += proxmoxVirtualMachineService.countByHost(host);
                        }
                        DiscoveredProxmoxCluster discoveredProxmoxCluster = new DiscoveredProxmoxCluster()
                                .setNoOfSocket(totalSocketCount)
                                .setNoOfVm(totalVmCount)
                                .setVersion(proxmoxCluster.getVersion());
                        discoveredProxmoxClusterList.add(discoveredProxmoxCluster);
                    } else { //This discovery item is a host
                        List<ProxmoxHost> proxmoxHostList = proxmoxHostService.getByDiscoveryItemDirectly(proxmoxDiscoveryItem);
                        // Adds every host found directly under this item, which may be none or
                        // several, and each gets its own entry with its VM count.
                        noOfDiscoveredProxmoxHost += proxmoxHostList.size();
                        for (ProxmoxHost host : proxmoxHostList) {
                            DiscoveredProxmoxHost discoveredProxmoxHost = new DiscoveredProxmoxHost()
                                    .setVersion(host.getVersion())
                                    .setNoOfSocket(host.getSocketCount())
                                    .setNoOfVm(proxmoxVirtualMachineService.countByHost(host));
                            discoveredProxmoxHostList.add(discoveredProxmoxHost);
                        }
                    }
                }
            }

            // The Proxmox flag comes from the discovery service's own item count, not from the
            // lists built above.
            discoveredInventoryData
                    .setProxmox(proxmoxDiscoveryService.getDiscoveryItemCount() > 0)
                    .setNoOfDiscoveredProxmoxClusters(noOfDiscoveredProxmoxCluster)
                    .setNoOfDiscoveredProxmoxHosts(noOfDiscoveredProxmoxHost)
                    .setDiscoveredProxmoxClusterList(discoveredProxmoxClusterList)
                    .setDiscoveredProxmoxHostList(discoveredProxmoxHostList);
        } catch (Throwable t) {
            // Catching Throwable means Errors as well as exceptions reach callers as
            // ProductUsageServiceException.
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try
        {
            List<com.company.product.api.support.productUsageBundle.ProxmoxHost> proxmoxHostList = new ArrayList<>();
            List<ProxmoxHost> proxmoxHosts = gr.getAll(ProxmoxHost.class);

            for (ProxmoxHost proxmoxHost : proxmoxHosts) {
                com.company.product.api.support.productUsageBundle.ProxmoxHost proxmoxHostBundle = new com.company.product.api.support.productUsageBundle.ProxmoxHost()
                        .setProxmoxHypervisorType(proxmoxHost.getHvType().getValue())
                        .setProxmoxHypervisorVersion(proxmoxHost.getVersion())
                        .setNoOfProxmoxSocket(proxmoxHost.getSocketCount())
                        .setNoOfVmsProxmox(proxmoxVirtualMachineService.countByHost(proxmoxHost));
                // One bundle entry per host, so the host count set below equals the number of
                // stored hosts.
                proxmoxHostList.add(proxmoxHostBundle);
            }

            inventoryData
                    .setNoOfProxmoxHost(proxmoxHostList.size())
                    .setProxmoxHost(proxmoxHostList);


        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
        // No need for tenants
    }

    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context) throws ProductUsageServiceException {
        try {
            // A null context starts fresh dedup sets; the returned context must be passed to the
            // next call or hosts would be counted again.
            if (context == null) {
                context = new JobInfoContext();
            }
            JobInfoContext jobInfoContext = context;
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);

            int noOfProxmoxBackupJobs = 0;
            int noOfSocketsProxmoxBackupJobs = 0;
            int noOfVmsProxmoxBackupJobs = 0;
            int noOfVmsProxmoxReplicationJobs = 0;
            int noOfSocketsProxmoxReplicationJobs = 0;
            int noOfProxmoxReplicationJobs = 0;
            switch (job.getType()) {
                case BACKUP:
                    noOfProxmoxBackupJobs += 1;
                    for (JobObject jobObject : jobObjects) {
                        // Objects that are not VMs, and VM ids that resolve to nothing, are
                        // skipped without being counted.
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                // The VM's host is reattached through gr before its uuid and
                                // socket count are read.
                                ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
                                // The VM is counted before the dedup check, so every VM counts
                                // while sockets count once per host. Example: VMs A and B on host
                                // H with 4 sockets and VM C on host K with 2 sockets give 3 VMs
                                // and 6 sockets; a later backup job with another VM on H adds 1 VM
                                // and 0 sockets.
                                noOfVmsProxmoxBackupJobs += 1;
                                if (jobInfoContext.countedProxmoxBackup.contains(proxmoxHost.getUuid())) {
                                    continue;
                                }
                                noOfSocketsProxmoxBackupJobs += proxmoxHost.getSocketCount();
                                jobInfoContext.countedProxmoxBackup.add(proxmoxHost.getUuid());
                            }
                        }
                    }
                    break;
                case REPLICATION:
                    noOfProxmoxReplicationJobs+= +1;
                    // Same walk as the backup case but with its own set, so a host already counted
                    // for backup still adds its sockets once here.
                    for (JobObject jobObject : jobObjects) {
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                noOfVmsProxmoxReplicationJobs += +1;
                                ProxmoxHost esxHost = gr.reattach(virtualMachine.getHost());
                                if (jobInfoContext.countedProxmoxReplication.contains(esxHost.getUuid())) {
                                    continue;
                                }
                                noOfSocketsProxmoxReplicationJobs += esxHost.getSocketCount();
                                jobInfoContext.countedProxmoxReplication.add(esxHost.getUuid());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Basic info is requested with BACKUP and PROXMOX whatever this job's own type is, and
            // may come back null.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, HvType.PROXMOX, job);
            // Each field becomes its existing total plus this call's counter; only the counters
            // matching the job's type can be nonzero.
            jobInfo
                    .setNoOfProxmoxBackupJobs(jobInfo.getNoOfProxmoxBackupJobs() + noOfProxmoxBackupJobs)
                    .setNoOfSocketsInProxmoxBackupJobs(jobInfo.getNoOfSocketsInProxmoxBackupJobs() + noOfSocketsProxmoxBackupJobs)
                    .setNoOfVmsInProxmoxBackupJobs(jobInfo.getNoOfVmsInProxmoxBackupJobs() + noOfVmsProxmoxBackupJobs)
                    .setNoOfVmsInProxmoxReplicationJobs(jobInfo.getNoOfVmsInProxmoxReplicationJobs() + noOfVmsProxmoxReplicationJobs)
                    .setNoOfSocketsInProxmoxReplicationJobs(jobInfo.getNoOfSocketsInProxmoxReplicationJobs() + noOfSocketsProxmoxReplicationJobs)
                    .setNoOfProxmoxReplicationJobs(jobInfo.getNoOfProxmoxReplicationJobs() + noOfProxmoxReplicationJobs);

            // Done once: the statistics map is keyed by job type name followed by hypervisor name,
            // here "BACKUP" + "PROXMOX" = "BACKUPPROXMOX", and a missing key yields a new empty
            // JobStatisticInfo. Its basic-info list is replaced by a fresh one holding only this
            // job's entry.
            if (jobInfo.getProxmoxBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.BACKUP),
                        Collections.singletonList(HvType.PROXMOX));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob
                        .getOrDefault(Job.TYPE.BACKUP.name() + HvType.PROXMOX.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo
                        .setProxmoxBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                // Later calls append to the list that already sits in the backup slot, skipping a
                // null entry.
                if (basicJobInfo != null)
                    jobInfo.getProxmoxBackupJobStatisticInfo().getBasicJobInfos().add(basicJobInfo);
            }

            // The recovery, tape recovery, flash boot and replication slots are looked up once
            // with the same key pattern and are never changed by later calls.
            if (jobInfo.getProxmoxFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.RECOVERY_VMS),
                        Collections.singletonList(HvType.PROXMOX));
                jobInfo
                        .setProxmoxFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob
                                .getOrDefault(Job.TYPE.RECOVERY_VMS.name() + HvType.PROXMOX.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getProxmoxRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE),
                        Collections.singletonList(HvType.PROXMOX));
                jobInfo
                        .setProxmoxRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob
                                .getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + HvType.PROXMOX.name(), new JobStatisticInfo()));
            }
            if (jobInfo.getFlashBootForProxmoxJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.FLASH_BOOT),
                        Collections.singletonList(HvType.PROXMOX));
                jobInfo
                        .setFlashBootForProxmoxJobStatisticInfo(jobTypeAndHvTypeToJob
                                .getOrDefault(Job.TYPE.FLASH_BOOT.name() + HvType.PROXMOX.name(), new JobStatisticInfo()));
            }

            // The replication slot receives only the looked-up statistics; no per-job basic info
            // is added to it.
            if (jobInfo.getProxmoxReplicationJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.REPLICATION),
                        Collections.singletonList(HvType.PROXMOX));
                jobInfo
                        .setProxmoxReplicationJobStatisticInfo(jobTypeAndHvTypeToJob
                                .getOrDefault(Job.TYPE.REPLICATION.name() + HvType.PROXMOX.name(), new JobStatisticInfo()));
            }
            // Returning the context hands the updated dedup sets back to the caller for the next
            // job.
            return jobInfoContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if (jobInfo.getProxmoxBackupJobStatisticInfo() == null) {
                jobInfo
                        .setProxmoxBackupJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getProxmoxFullRecoveryJobStatisticInfo() == null) {
                jobInfo
                        .setProxmoxFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getProxmoxRecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo
                        .setProxmoxRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getFlashBootForProxmoxJobStatisticInfo() == null) {
                jobInfo
                        .setFlashBootForProxmoxJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getProxmoxReplicationJobStatisticInfo() == null) {
                jobInfo
                        .setProxmoxReplicationJobStatisticInfo(jobStatisticInfo);
            }

        } catch (Throwable t) {
            // Any failure, including an Error, is rethrown wrapped, matching the other methods.
            throw new ProductUsageServiceException(t);
        }
    }
}
