/*
 * Fills product-usage report objects with vCloud counts, read from the generic resolver and the
 * vCloud discovery, vApp and virtual-machine services. The two inventory methods count discovery
 * items, vApps and VMs, overall and per director. updateJobInfo runs once per job: it adds that
 * job's counts to running totals in JobInfo, and it takes and returns a JobInfoContext so hosts
 * seen in earlier jobs are not counted again. Each non-empty public method catches any Throwable
 * and rethrows it wrapped in ProductUsageServiceException.
 */
package com.company.product.hypervisors.vcloud.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.api.support.productUsageBundle.VcloudServer;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose generic parameter makes JobInfoContext the context type passed through
 * updateJobInfo.
 */
@Component
public class VcloudProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {

    /**
     * Resolver used to load every entity of a class, to resolve inventory items by source vid and
     * to reattach hosts.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;
    @Autowired
    private VirtualMachineService vCloudVirtualMachineService;
    @Autowired
    private VappService vappService;
    @Autowired
    private JobService jobService;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // Stays zero when there are no discovery items, because the per-item VM lookup is
            // skipped in that case.
            int noOfVCloudVms = 0;
            List<VcloudDiscoveryItem> vcloudDiscoveryItemList = gr.getAll(VcloudDiscoveryItem.class);
            List<Vapp> vapps = gr.getAll(Vapp.class);
            // Example: two discovery items holding 3 and 5 VMs give 8. An empty list makes no
            // calls to the VM service.
            if (!vcloudDiscoveryItemList.isEmpty()) noOfVCloudVms = getVCloudVmsDiscoveredInventory(vcloudDiscoveryItemList);
            // The server count comes from the discovery service's item count, narrowed to int by
            // the cast.
            discoveredInventoryData
                    .setNoOfDiscoveredVmwareCloudServers((int) vcloudDiscoveryService.getDiscoveryItemCount())
                    .setNoOfDiscoveredVApps(vapps.size())
                    .setNoOfDiscoveredVCloudVms(noOfVCloudVms);
        } catch (Throwable t) {
            // Wrapping any Throwable, Errors included, makes the declared exception the only kind
            // callers see.
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<VcloudServer> vcloudServerList = new ArrayList<>();
            List<VcloudDirector> vcloudDirectorList = gr.getAll(VcloudDirector.class);
            // One VcloudServer entry is built per director, so an empty director list yields an
            // empty server list and a count of zero.
            for (VcloudDirector vcloudDirector : vcloudDirectorList) {
                // The version is derived from the director's API version. vApps are counted
                // through the director's discovery item, and VMs through a lookup by director.
                VcloudServer vCloudServer = new VcloudServer()
                        .setVCloudServerVersion(VcloudUtils.getVersionFromApi(vcloudDirector.getApiVersion()))
                        .setApiVersion(vcloudDirector.getApiVersion())
                        .setNoOfVAppsVCloudServer(vappService.getWithDiscoveryItem(vcloudDirector.getDiscoveryItem()).size())
                        .setNoOfVMsVCloudServer(getVCloudVmsKnownInventory(vcloudDirector));
                vcloudServerList.add(vCloudServer);
            }
            // The server count is the director list size, so it always matches the number of
            // VcloudServer entries.
            inventoryData
                    .setNoOfVCloudServers(vcloudDirectorList.size())
                .setVCloudServer(vcloudServerList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Tenant inventory data is left unchanged for vCloud.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context) throws ProductUsageServiceException {
        try {
            // On the first call a fresh context starts with an empty counted-host set. Callers
            // should pass the returned context into the next call so hosts from earlier jobs stay
            // deduplicated.
            if (context == null) context = new JobInfoContext();
            // This is the same object as context, not a copy, so host UUIDs added below reach the
            // caller through the return value.
            JobInfoContext childContext = context;
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            // set local variables
            int noOfVcloudBackupJobs = 0;
            int noOfSocketsVcloudBackupJobs = 0;
            int noOfVmsVcloudBackupJobs = 0;
            int noOfVappsInVcloudBackupJobs = 0;
            // Only BACKUP jobs contribute counts. Any other type leaves all four at zero but still
            // goes on to the statistics steps.
            switch (job.getType()) {
                case BACKUP:
                    // A backup job counts once, however many objects it holds.
                    noOfVcloudBackupJobs++;
                    for (JobObject jobObject : jobObjects)
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            // The resolved item may be a VirtualMachine, a Vapp or something else;
                            // other kinds are counted nowhere.
                            SourceItem sourceItem = (SourceItem) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (sourceItem instanceof VirtualMachine) {
                                VirtualMachine virtualMachine = (VirtualMachine) sourceItem;
                                // The VM is counted before the host check, so every VM is counted,
                                // while sockets are counted only once per distinct host.
                                noOfVmsVcloudBackupJobs++;
                                // The host is passed through gr.reattach before its UUID and
                                // socket count are read.
                                Host host = gr.reattach(virtualMachine.getHost());
                                // The continue skips only the socket addition. Example: two VMs on
                                // one 2-socket host give a VM count of 2 but a socket count of 2,
                                // not 4, even when the two VMs belong to different jobs.
                                if (childContext.countedVcloudBackup.contains(host.getUuid())) continue;
                                noOfSocketsVcloudBackupJobs += host.getSocketCount();
                                // Recording the UUID after adding the sockets makes any later VM
                                // on this host take the continue above.
                                childContext.countedVcloudBackup.add(host.getUuid());
                            } else if (sourceItem instanceof Vapp) {
                                noOfVappsInVcloudBackupJobs++;
                            }
                        } else {
                            // Children are listed by the job service and handled with the same VM
                            // and vApp rules as top-level objects.
                            List<? extends SourceObject> childJobObjects = jobService.getChildrenFromParentSourceObject(jobObject);
                            for (SourceObject childJobObject : childJobObjects) {
                                SourceItem childSourceItem = (SourceItem) InventoryUtils.get(gr, childJobObject.getSourceVid());
                                if (childSourceItem instanceof VirtualMachine) {
                                    VirtualMachine virtualMachine = (VirtualMachine) childSourceItem;
                                    noOfVmsVcloudBackupJobs++;
                                    Host host = gr.reattach(virtualMachine.getHost());
                                    // A host already counted through a top-level VM, or in an
                                    // earlier job, is not counted again here.
                                    if (childContext.countedVcloudBackup.contains(host.getUuid())) continue;
                                    noOfSocketsVcloudBackupJobs += host.getSocketCount();
                                    childContext.countedVcloudBackup.add(host.getUuid());
                                } else if (childSourceItem instanceof Vapp) {
                                    noOfVappsInVcloudBackupJobs++;
                                }
                            }
                        }
                    break;
            }
            // Always built with BACKUP and VCLOUD, whatever the job's own type. The null checks
            // below allow for a null result, in which case nothing is appended.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, HvType.VCLOUD, job);
            // set jobInfo
            jobInfo.setNoOfVcloudBackupJobs(jobInfo.getNoOfVcloudBackupJobs() + noOfVcloudBackupJobs)
                    .setNoOfSocketsInVcloudBackupJobs(jobInfo.getNoOfSocketsInVcloudBackupJobs() + noOfSocketsVcloudBackupJobs)
                    .setNoOfVmsInVcloudBackupJobs(jobInfo.getNoOfVmsInVcloudBackupJobs() + noOfVmsVcloudBackupJobs)
                    .setNoOfVappsInVcloudBackupJobs(jobInfo.getNoOfVappsInVcloudBackupJobs() + noOfVappsInVcloudBackupJobs);
            // update stat info
            // backup
            if (jobInfo.getVcloudBackupJobStatisticInfo() == null) {
                // Runs only when no backup statistics exist yet. Map keys join the enum names, so
                // BACKUP with VCLOUD looks up "BACKUPVCLOUD", and a missing key yields a new empty
                // JobStatisticInfo.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(HvType.VCLOUD));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + HvType.VCLOUD.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                // The basic-job list is replaced with a new list that holds at most this job's
                // entry, so the list is started over.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setVcloudBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                JobStatisticInfo jobStatisticInfo = jobInfo.getVcloudBackupJobStatisticInfo();
                if (basicJobInfo != null) {
                    // On later calls this job's entry is appended to the list that is already
                    // present.
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setVcloudBackupJobStatisticInfo(jobStatisticInfo);
            }
            // full recovery summary
            if (jobInfo.getVcloudFullRecoveryJobStatisticInfo() == null) {
                // Recovery statistics are fetched only while the slot is null and are not updated
                // for later jobs, unlike the backup basic-job list.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(HvType.VCLOUD));
                jobInfo.setVcloudFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + HvType.VCLOUD.name(), new JobStatisticInfo()));
            }
            // recovery from tape summary
            if (jobInfo.getVcloudRecoveryFromTapeJobStatisticInfo() == null) {
                // The tape-recovery slot follows the same fetch-once rule, keyed by the
                // RECOVERY_VMS_FROM_TAPE and VCLOUD names.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(HvType.VCLOUD));
                jobInfo.setVcloudRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + HvType.VCLOUD.name(), new JobStatisticInfo()));
            }
            // Returned so the caller can feed the same counted-host set into the next job's call.
            return childContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // A single instance goes into every slot filled here, so a change made through one
            // slot shows through the others.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            // update stat info
            // backup
            if (jobInfo.getVcloudBackupJobStatisticInfo() == null) {
                // A slot that is already set, for example by updateJobInfo, is kept as is.
                jobInfo.setVcloudBackupJobStatisticInfo(jobStatisticInfo);
            }
            // full recovery summary
            if (jobInfo.getVcloudFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setVcloudFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            // recovery from tape summary
            if (jobInfo.getVcloudRecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo.setVcloudRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }


    /*
     * helper methods
     * */

    /**
     * gives you the number of VCloud VMs in all VCloudDiscoveryItems
     *
     * @param vcloudDiscoveryItemList List of discovery items
     * @return number of VCloud VMs
     */
    private int getVCloudVmsDiscoveredInventory(List<VcloudDiscoveryItem> vcloudDiscoveryItemList) throws VirtualMachineServiceException {
        int noOfVCloudVms = 0;
        // Sums the sizes of the VM lists the service returns for each discovery item.
        for (VcloudDiscoveryItem item : vcloudDiscoveryItemList)
            noOfVCloudVms += vCloudVirtualMachineService.getByDiscoveryItem(item).size();
        return noOfVCloudVms;
    }

    /**
     * gives you the number of VCloud VMs under a single VCloudDirector
     *
     * @param vcloudDirector VCloudDirector object
     * @return number of VCloud VMs under vcloudDirector
     */
    private int getVCloudVmsKnownInventory(VcloudDirector vcloudDirector) throws VirtualMachineServiceException {
        // The count is the size of the VM list the service returns for this director.
        return vCloudVirtualMachineService.getByVcloudDirector(vcloudDirector).size();
    }

}
