/*
 * Checks whether anything still depends on an AWS region before the region is dropped from its
 * discovery item. It gathers the blocking jobs for the region's vid, the transporter hosts in the
 * region and the backup repositories on the region's buckets. It returns them all in one
 * OperationCheckResponse, which passes the check only when that combined list is empty.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether a region can leave the regions of its discovery item: nothing may depend on it,
 * neither a job, a transporter deployed in it, nor a backup repository on one of its buckets.
 */
@Component("AwsRemoveDiscoveryItemRegionCheckOperation")
public class RemoveDiscoveryItemRegionCheckOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private JobService jobService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    /**
     * Maps the region's buckets, found through amazonS3Service, to the backup repositories stored
     * on them.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Every dependent item is returned, so all of them can be reported.
     */
    public OperationCheckResponse run(Region region) throws HypervisorDiscoveryServiceException {
        try {
            // Jobs are looked up with FILTER_TYPE.ALL, but only the blocking jobs from the
            // response count as dependents.
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(InventoryTypeService.toVid(region), Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByRegion(region);
            List<Bucket> buckets = amazonS3Service.getByRegion(region);
            // Repositories are found through buckets, so a region with no buckets contributes no
            // repositories.
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            // Sized to the three lists so the additions fit without growing; the order is jobs,
            // then transporters, then repositories.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            dependentItems.addAll(backupRepositories);
            // The third argument is true only when the list is empty; for example, one blocking
            // job and nothing else gives false, with that job listed.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            // A failure in any of the four lookups is wrapped the same way.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
