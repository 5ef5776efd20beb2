package com.company.product.hypervisors.nutanix.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredNutanixCluster;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.NutanixHost;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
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

@Component
public class NutanixProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    private VirtualMachineService nutanixVirtualMachineService;

    @Autowired
    private ClusterService nutanixClusterService;

    @Autowired
    private JobService jobService;

    /**
     * For every discovery item, records each of its clusters with version, socket count and VM
     * count. Any failure is wrapped in ProductUsageServiceException.
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            int noOfNutanixCluster = 0;
            List<DiscoveredNutanixCluster> discoveredNutanixClusterList = new ArrayList<>();
            List<NutanixDiscoveryItem> nutanixDiscoveryItemList = gr.getAll(NutanixDiscoveryItem.class);
            if (!nutanixDiscoveryItemList.isEmpty()) {
                for (NutanixDiscoveryItem nutanixDiscoveryItem : nutanixDiscoveryItemList) {
                    List<NutanixCluster> nutanixClusterList = nutanixClusterService.getByDiscoveryItem(nutanixDiscoveryItem);
                    // The cluster total sums across discovery items, e.g. items with 2 and 3
                    // clusters give 5.
                    noOfNutanixCluster += nutanixClusterList.size();
                    for (NutanixCluster nutanixCluster : nutanixClusterList) {
                        DiscoveredNutanixCluster discoveredNutanixCluster = new DiscoveredNutanixCluster()
                                .setVersion(nutanixCluster.getVersion())
                                .setNoOfSocket(nutanixCluster.getSocketCount())
                                .setNoOfVm(nutanixVirtualMachineService.countByCluster(nutanixCluster));
                        discoveredNutanixClusterList.add(discoveredNutanixCluster);
                    }
                }
            }

            // The Nutanix flag comes from the discovery service count, not from the list loaded
            // above.
            discoveredInventoryData.setNutanix(nutanixDiscoveryService.getDiscoveryItemCount() > 0)
                    .setNoOfDiscoveredNutanixClusters(noOfNutanixCluster)
                    .setDiscoveredNutanixClusterList(discoveredNutanixClusterList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Reports one NutanixHost entry per cluster. The VM count loads the cluster's VMs and takes
     * the list size.
     */
    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<NutanixHost> nutanixHostList = new ArrayList<>();
            List<NutanixCluster> nutanixClusterList = gr.getAll(NutanixCluster.class);
            for (NutanixCluster nutanixCluster : nutanixClusterList) {
                NutanixHost nutanixHost = new NutanixHost()
                        .setNutanixHypervisorVersion(nutanixCluster.getVersion())
                        .setNutanixHypervisorType(nutanixCluster.getHvType().getValue())
                        .setNoOfNutanixSocket(nutanixCluster.getSocketCount())
                        .setNoOfVmsNutanix(nutanixVirtualMachineService.getByCluster(nutanixCluster).size());
                nutanixHostList.add(nutanixHost);
            }
            inventoryData.setNoOfNutanixCluster(nutanixClusterList.size()).setNutanixHost(nutanixHostList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Adds nothing to tenant inventory data.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    /**
     * Adds one job's Nutanix usage to jobInfo. The returned context must be passed to the next
     * call so that each cluster's sockets are counted once across all jobs. For example, two
     * backup jobs with VMs on the same 16-socket cluster add 16 sockets, not 32, while VMs are
     * counted per job object.
     */
    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context) throws ProductUsageServiceException {
        try {
            // A null context starts an empty set of counted clusters.
            if (context == null) {
                context = new JobInfoContext();
            }
            JobInfoContext childContext = context;
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            int noOfNutanixBackupJobs = 0;
            int noOfSocketsNutanixBackupJobs = 0;
            int noOfVmsNutanixBackupJobs = 0;
            // Only BACKUP jobs add to the counters. Statistics below are still filled for every
            // job type.
            switch (job.getType()) {
                case BACKUP:
                    noOfNutanixBackupJobs++;
                    for (JobObject jobObject : jobObjects) {
                        // A job object counts only if its source is a VM that resolves to an
                        // existing VirtualMachine.
                        if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                            VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (virtualMachine != null) {
                                NutanixCluster nutanixCluster = gr.reattach(virtualMachine.getHost());
                                noOfVmsNutanixBackupJobs++;
                                if (!childContext.countedNutanixBackup.contains(nutanixCluster.getUuid())) {
                                    noOfSocketsNutanixBackupJobs += nutanixCluster.getSocketCount();
                                    childContext.countedNutanixBackup.add(nutanixCluster.getUuid());
                                }
                            }
                        }
                    }
                    break;

            }

            // A null result is skipped when lists are filled below.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.NUTANIX, job);
            // The counters are added to the existing totals, so jobInfo accumulates over all
            // calls.
            jobInfo.setNoOfNutanixBackupJobs(jobInfo.getNoOfNutanixBackupJobs() + noOfNutanixBackupJobs)
                    .setNoOfSocketsInNutanixBackupJobs(jobInfo.getNoOfSocketsInNutanixBackupJobs()+ noOfSocketsNutanixBackupJobs)
                    .setNoOfVmsInNutanixBackupJobs(jobInfo.getNoOfVmsInNutanixBackupJobs() + noOfVmsNutanixBackupJobs);

            /*
             * Added NutanixBackupJobStatisticInfo into jobInfo
             */
            if (jobInfo.getNutanixBackupJobStatisticInfo() == null) {
                // Statistics are looked up by job type name followed by hypervisor name, e.g.
                // "BACKUP" + "NUTANIX" gives "BACKUPNUTANIX". A missing key gives an empty
                // JobStatisticInfo.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.NUTANIX));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.NUTANIX.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                // On first use, this replaces any existing list with one that holds only this
                // job's info.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setNutanixBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                JobStatisticInfo jobStatisticInfo = jobInfo.getNutanixBackupJobStatisticInfo();
                if (basicJobInfo != null) {
                    // Later calls append to the existing list, which must be non-null.
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setNutanixBackupJobStatisticInfo(jobStatisticInfo);
            }

            /*
             * Added NutanixFullRecoveryJobStatisticInfo into jobInfo
             */
            if (jobInfo.getNutanixFullRecoveryJobStatisticInfo() == null) {
                // Recovery statistics are fetched only on the first call that finds them null.
                // Later calls leave them as they are.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.NUTANIX));

                jobInfo.setNutanixFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.NUTANIX.name(), new JobStatisticInfo()));
            }

            /*
             * Added NutanixRecoveryFromTapeJobStatisticInfo into jobInfo
             */
            if (jobInfo.getNutanixRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob =
                        getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(CommonConstants.HvType.NUTANIX));

                jobInfo.setNutanixRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.NUTANIX.name(), new JobStatisticInfo()));
            }
            return childContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills each statistic that is still null with an empty one. All three fields that get filled
     * share the same JobStatisticInfo instance.
     */
    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if(jobInfo.getNutanixBackupJobStatisticInfo() == null){
                jobInfo.setNutanixBackupJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getNutanixFullRecoveryJobStatisticInfo() == null){
                jobInfo.setNutanixFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getNutanixRecoveryFromTapeJobStatisticInfo() == null){
                jobInfo.setNutanixRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
