/*
 * Collects physical-machine figures for product usage reports by filling data objects that the
 * caller passes in. Each inventory method loads every PhysicalMachine through the resolver, splits
 * the machines by isPhysicalServer into a server side and a workstation side, and writes matching
 * counts and OS-name/OS-version lists onto its target. updateJobInfo adds one job's counts onto
 * running totals in a shared JobInfo and fills its four physical statistic slots the first time
 * they are null. Every method wraps any Throwable in ProductUsageServiceException, so callers see
 * one checked exception type.
 */
package com.company.product.hypervisors.physical.productusage;

import com.company.product.api.support.productUsageBundle.AssignedPhysicalServer;
import com.company.product.api.support.productUsageBundle.AssignedPhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredPhysicalServer;
import com.company.product.api.support.productUsageBundle.DiscoveredPhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.PhysicalServer;
import com.company.product.api.support.productUsageBundle.PhysicalWorkstation;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component extending AbstractProductUsageIntegration; the getBasicJobInfo and
 * getJobTypeAndHvTypeToJob helpers come from that base class.
 */
@Component
public class PhysicalProductUsageIntegration extends AbstractProductUsageIntegration {

    /**
     * Resolver used to load all PhysicalMachine records and, in updateJobInfo, to look up each job
     * object's source machine.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Used only for the total discovered-machine count that sets the isPhysicalMachine flag.
     */
    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;

    /**
     * Supplies the job objects of a job, which updateJobInfo counts by machine kind.
     */
    @Autowired
    private JobService jobService;

    /**
     * Every machine falls into exactly one of the two groups, so each count equals the size of its
     * list; for example, two servers and one workstation give counts 2 and 1 with lists of sizes 2
     * and 1.
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            int noOfPhysicalServer = 0;
            int noOfPhysicalWorkstation = 0;

            List<DiscoveredPhysicalServer> discoveredPhysicalServerList = new ArrayList<>();
            List<DiscoveredPhysicalWorkstation> discoveredPhysicalWorkstationList = new ArrayList<>();
            // The lists start empty, so an empty result still writes zero counts and empty lists
            // below.
            List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);

            if (!physicalMachineList.isEmpty()) {
                for (PhysicalMachine physicalMachine : physicalMachineList) {
                    // Any machine that is not a server is counted as a workstation; there is no
                    // third category.
                    if (physicalMachine.isPhysicalServer()) {
                        noOfPhysicalServer++;
                        DiscoveredPhysicalServer discoveredPhysicalServer = new DiscoveredPhysicalServer()
                                .setOsName(physicalMachine.getOsName())
                                .setOsVersion(physicalMachine.getOsVersion());

                        discoveredPhysicalServerList.add(discoveredPhysicalServer);
                    } else {
                        noOfPhysicalWorkstation++;
                        DiscoveredPhysicalWorkstation discoveredPhysicalWorkstation = new DiscoveredPhysicalWorkstation()
                                .setOsName(physicalMachine.getOsName())
                                .setOsVersion(physicalMachine.getOsVersion());

                        discoveredPhysicalWorkstationList.add(discoveredPhysicalWorkstation);
                    }
                }
            }

            // The flag comes from the discovery service's own total, not from the list loaded
            // above, and all five values are written in one fluent chain.
            discoveredInventoryData.setIsPhysicalMachine(physicalDiscoveryService.getTotalNumberOfDiscoveredPhysicalMachines() > 0)
                    .setNoOfDiscoveredPhysicalServer(noOfPhysicalServer)
                    .setDiscoveredPhysicalServerList(discoveredPhysicalServerList)
                    .setNoOfDiscoveredPhysicalWorkstation(noOfPhysicalWorkstation)
                    .setDiscoveredPhysicalWorkstationList(discoveredPhysicalWorkstationList);

        } catch (Throwable t) {
            // Errors as well as exceptions are wrapped here, so nothing escapes unwrapped.
            throw new ProductUsageServiceException(t);
        }

    }

    /**
     * Same split as the discovered-data method, but it fills the InventoryData field names and
     * always replaces both lists and both counts.
     */
    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            int noOfPhysicalServer = 0;
            int noOfPhysicalWorkstation = 0;

            List<PhysicalServer> physicalServerList = new ArrayList<>();
            List<PhysicalWorkstation> physicalWorkstationList = new ArrayList<>();
            List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);

            // An empty machine list skips the loop and leaves both counts at zero.
            for (PhysicalMachine physicalMachine: physicalMachineList) {
                if (physicalMachine.isPhysicalServer()) {
                    noOfPhysicalServer++;
                    PhysicalServer physicalServer = new PhysicalServer()
                            .setPhysicalServerOsType(physicalMachine.getOsName())
                            .setPhysicalServerOSVersion(physicalMachine.getOsVersion());

                    physicalServerList.add(physicalServer);
                } else {
                    noOfPhysicalWorkstation++;
                    PhysicalWorkstation physicalWorkstation = new PhysicalWorkstation()
                            .setPhysicalWorkstationOSType(physicalMachine.getOsName())
                            .setPhysicalWorkstationOSVersion(physicalMachine.getOsVersion());

                    physicalWorkstationList.add(physicalWorkstation);
                }
            }

            // Each count matches the size of its list because both are updated in the same branch.
            inventoryData
                    .setNoOfPhysicalServer(noOfPhysicalServer)
                    .setNoOfPhysicalWorkstations(noOfPhysicalWorkstation)
                    .setPhysicalServer(physicalServerList)
                    .setPhysicalWorkstation(physicalWorkstationList);

        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Counts only machines that MultiTenantUtils.isAssignedVirtualMachine accepts, and only when
     * multitenancy mode is on.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
        try {
            // Read once per call, so a mode change between calls takes effect on the next call.
            boolean isMtMode = MultitenancyInfoService.isMultitenancyModeEnabled();

            List<AssignedPhysicalServer> assignedPhysicalServerList = new ArrayList<>();
            List<AssignedPhysicalWorkstation> assignedPhysicalWorkstationList = new ArrayList<>();
            int noOfAssignedPhysicalServers = 0;
            int noOfAssignedPhysicalWorkstations = 0;

            // With the mode off, nothing is loaded, yet the empty lists and zero counts below
            // still overwrite the tenant data.
            if (isMtMode) {
                List<PhysicalMachine> physicalMachineList = gr.getAll(PhysicalMachine.class);
                for (PhysicalMachine physicalMachine: physicalMachineList) {
                    // Add assigned machine information
                    if (MultiTenantUtils.isAssignedVirtualMachine(physicalMachine)) {
                        // Only assigned machines reach this split, so an unassigned server counts
                        // toward neither total.
                        if (physicalMachine.isPhysicalServer()) {
                            noOfAssignedPhysicalServers++;
                            AssignedPhysicalServer assignedPhysicalServer = new AssignedPhysicalServer()
                                    .setPhysicalServerOsType(physicalMachine.getOsName())
                                    .setPhysicalServerOsVersion(physicalMachine.getOsVersion());

                            assignedPhysicalServerList.add(assignedPhysicalServer);
                        } else {
                            noOfAssignedPhysicalWorkstations++;
                            AssignedPhysicalWorkstation assignedPhysicalWorkstation = new AssignedPhysicalWorkstation()
                                    .setPhysicalWorkstationOsType(physicalMachine.getOsName())
                                    .setPhysicalWorkstationOsVersion(physicalMachine.getOsVersion());

                            assignedPhysicalWorkstationList.add(assignedPhysicalWorkstation);
                        }
                    }
                }
            }

            // Written whether or not any machines were assigned.
            tenantInventoryData
                    .setAssignedPhysicalWorkstation(assignedPhysicalWorkstationList)
                    .setAssignedPhysicalServer(assignedPhysicalServerList)
                    .setNoOfAssignedPhysicalServers(noOfAssignedPhysicalServers)
                    .setNoOfAssignedPhysicalWorkstations(noOfAssignedPhysicalWorkstations);

        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Called once per job; each call adds to totals already in jobInfo, so jobInfo holds sums over
     * all jobs passed in. The context argument is not read, and the method returns null.
     */
    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {
        try {
            // Loaded before the switch, so it is fetched for every job type, including those that
            // count nothing.
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            int noOfPhysicalBackupJobs = 0;
            int noOfServersPhysicalBackupJobs = 0;
            int noOfWorkstationsPhysicalBackupJobs = 0;
            int noOfFileLevelPhysicalBackupJobs = 0;
            int noOfFoldersFileLevelPhysicalBackupJobs = 0;

            // Only FILE_LEVEL and BACKUP jobs change the counters; any other type leaves all five
            // at zero, and the steps after the switch still run.
            switch (job.getType()) {
                case FILE_LEVEL:
                case BACKUP:
                    // A FILE_LEVEL job adds one file-level job; a BACKUP job adds one backup job.
                    // The shared case label lets both types use the loop below.
                    if (Job.TYPE.FILE_LEVEL.equals(job.getType())) {
                        noOfFileLevelPhysicalBackupJobs++;
                    } else {
                        noOfPhysicalBackupJobs++;
                    }

                    for (JobObject jobObject: jobObjects){
                        // The source machine is resolved for each object, but only the BACKUP
                        // branch reads it.
                        PhysicalMachine physicalMachine = (PhysicalMachine) InventoryUtils.get(gr, jobObject.getSourceVid());
                        if (Job.TYPE.FILE_LEVEL.equals(job.getType())) {
                            // For file-level jobs this adds the number of component mappings per
                            // object; two objects with 3 and 2 mappings add 5 folders.
                            noOfFoldersFileLevelPhysicalBackupJobs += jobObject.getComponentMappings().size();
                        } else {
                            if (physicalMachine.isPhysicalServer()) {
                                noOfServersPhysicalBackupJobs++;
                            } else {
                                noOfWorkstationsPhysicalBackupJobs++;
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

            // Passes BACKUP and PHYSICAL as fixed arguments whatever the job type is; a null
            // result is not added to any list.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.PHYSICAL, job);

            // Each setter writes the stored total plus this job's delta. For a BACKUP job over one
            // server and two workstations, the backup jobs total rises by 1, servers by 1 and
            // workstations by 2.
            jobInfo.setNoOfPhysicalBackupJobs(jobInfo.getNoOfPhysicalBackupJobs() + noOfPhysicalBackupJobs)
                    .setNoOfServersInPhysicalBackupJobs(jobInfo.getNoOfServersInPhysicalBackupJobs() + noOfServersPhysicalBackupJobs)
                    .setNoOfWorkstationsInPhysicalBackupJobs(jobInfo.getNoOfWorkstationsInPhysicalBackupJobs() + noOfWorkstationsPhysicalBackupJobs)
                    .setNoOfFileLevelPhysicalBackupJobs(jobInfo.getNoOfFileLevelPhysicalBackupJobs() + noOfFileLevelPhysicalBackupJobs)
                    .setNoOfFoldersFileLevelPhysicalBackupJobs(jobInfo.getNoOfFoldersFileLevelPhysicalBackupJobs() + noOfFoldersFileLevelPhysicalBackupJobs);

            // The first call builds the backup statistics from the base-class lookup, and later
            // calls only append to the existing list, so the lookup runs at most once while the
            // slot stays set.
            if (jobInfo.getPhysicalBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.PHYSICAL));
                // The map key joins the two enum names, here "BACKUP" followed by "PHYSICAL"; if
                // the key is absent, a new empty JobStatisticInfo is used.
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.PHYSICAL.name(), new JobStatisticInfo());

                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }

                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setPhysicalBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                // Appends to the list stored on the existing object; setting the same object again
                // leaves the reference unchanged.
                JobStatisticInfo jobStatisticInfo = jobInfo.getPhysicalBackupJobStatisticInfo();
                if (basicJobInfo != null) {
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setPhysicalBackupJobStatisticInfo(jobStatisticInfo);
            }

            // The recovery, tape-recovery and flash-boot slots below are filled only when null and
            // never get per-job basic info; each uses the same key scheme with its own job type.
            if (jobInfo.getPhysicalFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.PHYSICAL));
                jobInfo.setPhysicalFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.PHYSICAL.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getPhysicalRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(CommonConstants.HvType.PHYSICAL));
                jobInfo.setPhysicalRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.PHYSICAL.name(), new JobStatisticInfo()));
            }

            if (jobInfo.getFlashBootForPhysicalJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.FLASH_BOOT), Collections.singletonList(CommonConstants.HvType.PHYSICAL));
                jobInfo.setFlashBootForPhysicalJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.FLASH_BOOT.name() + CommonConstants.HvType.PHYSICAL.name(), new JobStatisticInfo()));
            }

            return null;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills only the slots that are still null, so values already set by updateJobInfo are kept.
     */
    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // One instance is created and assigned to every slot that was null, so those slots
            // share one object, and a change through any of them shows in the others.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if (jobInfo.getPhysicalBackupJobStatisticInfo() == null) {
                jobInfo.setPhysicalBackupJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getPhysicalFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setPhysicalFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getPhysicalRecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo.setPhysicalRecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }

            if (jobInfo.getFlashBootForPhysicalJobStatisticInfo() == null) {
                jobInfo.setFlashBootForPhysicalJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
