/*
 * Checks whether an AWS discovery item may be removed, and deletes the inventory collected under
 * it. canRun gathers what still depends on the item: blocking jobs, transporter hosts, backup
 * repositories on its S3 buckets and, with backup encryption enabled, the configured KMS key.
 * Removal is allowed only when that list is empty. removeDiscoveryItemContents walks the item's
 * regions, deletes each region's discovered objects with children before the objects they are
 * fetched from, then deletes the regions. Both methods wrap any failure in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("AwsRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AwsDiscoveryItem> {

    @Autowired
    private RegionService regionService;
    @Autowired
    private VpcService vpcService;
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    private VolumeService volumeService;
    @Autowired
    private NetworkInterfaceService networkInterfaceService;
    @Autowired
    private SubnetService subnetService;
    @Autowired
    private AvailabilityZoneService availabilityZoneService;
    @Autowired
    private SecurityGroupService securityGroupService;
    @Autowired
    private KeyPairService keyPairService;
    @Autowired
    private AmiService amiService;
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;
    @Autowired
    private NetworkMappingService networkMappingService;
    @Autowired
    private TagService tagService;
    @Autowired
    private AmazonS3Service amazonS3Service;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    /**
     * Injected by the bean name SettingsService. canRun reads the backup-encryption flag and the
     * KMS key id from it.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private KmsKeyService kmsKeyService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) di);
            List<Bucket> buckets = amazonS3Service.getByDiscoveryItem((AwsDiscoveryItem) di);
            // Repositories are found through the item's buckets, so a repository on any bucket
            // discovered under this item blocks removal.
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            // The flag defaults to false when unset. Only when it is true is the key id read and
            // the key fetched. Any key returned then blocks removal, and it is not matched against
            // this item here.
            Boolean isUsedEncryption = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            KmsKey kmsKey = isUsedEncryption ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            dependentItems.addAll(backupRepositories);
            if (kmsKey != null) {
                dependentItems.add(kmsKey);
            }
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(AwsDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Region> regions = regionService.get(discoveryItem);
            for (Region region : regions) {
                List<Ec2Instance> ec2Instances = ec2InstanceService.getByRegion(region);
                // Each instance's volumes and network interfaces are fetched and removed before
                // the region's instance list is removed.
                for (Ec2Instance ec2Instance : ec2Instances) {
                    gr.remove(volumeService.getByEc2Instance(ec2Instance));
                    gr.remove(networkInterfaceService.getByEc2Instance(ec2Instance));
                }
                gr.remove(ec2Instances);
                gr.remove(securityGroupService.getByRegion(region));
                gr.remove(availabilityZoneService.getByRegion(region));
                // Network mappings are removed first, by the ids InventoryTypeService.toVid builds
                // from the subnets. The subnets go next, then the VPCs they were fetched from.
                List<Vpc> vpcs = vpcService.getByRegion(region);
                List<Subnet> subnetList = subnetService.getByVpc(vpcs);
                networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(subnetList));
                gr.remove(subnetList);
                gr.remove(vpcs);
                gr.remove(keyPairService.getByRegion(region));
                gr.remove(amiService.getByRegion(region));
                gr.remove(tagService.getByRegion(region));

                // The region's KMS keys are the last objects removed within a region. The regions
                // themselves go only after every region has been emptied.
                gr.remove(kmsKeyService.get(region));
            }
            gr.remove(regions);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
