/*
 * Serves AWS inventory lookups and key pair operations through a remoting API, mostly as lists of
 * label/value select items. Each lookup loads a parent entity by id through the generic resolver,
 * asks the matching discovery service for its children, and maps each child to its name and its id
 * as a string. The choices chain: an account id gives regions, a region id gives instances, zones,
 * security groups, VPCs and buckets, and a VPC id gives subnets. Every method wraps any exception
 * in AwsInventoryManagementException. The two key pair methods pass key pairs by vid string, and
 * downloading writes the key material to a temporary file.
 */
package com.company.product.hypervisors.aws.inventory.facade;

import com.company.product.api.hypervisors.aws.inventory.AwsInventoryManagement;
import com.company.product.api.hypervisors.aws.inventory.AwsInventoryManagementException;
import com.company.product.api.hypervisors.aws.inventory.dto.Ec2InstanceSelectListItem;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItemFilter;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(AwsInventoryManagement.class)
public class AwsInventoryFacade implements AwsInventoryManagement {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private VpcService vpcService;
    @Autowired
    private SubnetService subnetService;
    @Autowired
    private AvailabilityZoneService availabilityZoneService;
    @Autowired
    private SecurityGroupService securityGroupService;
    @Autowired
    private KeyPairService keyPairService;
    @Autowired
    private AmazonS3Service amazonS3Service;

    /**
     * Lookups need the view permission and run in read-only transactions; the key pair methods
     * further down need the manage permission and carry no transaction annotation here.
     */
    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getAwsAccounts(ListRequest request) throws AwsInventoryManagementException {
        try {
            // A null request or a request without a filter falls back to a filter sorted by
            // account name, so callers may pass null.
            DataFilter filter = (request != null) && (request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(AwsDiscoveryItemFilter.NAME);
            // The UI filter is converted into criteria for AwsDiscoveryItem, and the second
            // getList unwraps the entity list from the resolver's result.
            List<AwsDiscoveryItem> awsDiscoveryItems = gr.getList(AwsDiscoveryItem.class, FilterUtils.convertCriteria(AwsDiscoveryItemFilter.class, filter)).getList();
            List<SelectListItem> result = new ArrayList<>(awsDiscoveryItems.size());
            for (AwsDiscoveryItem di : awsDiscoveryItems) {
                // The label is the account name and the value is the id as text, so account 42
                // named "prod" becomes ("prod", "42"); the id strings are what the other lookups
                // take back as Long ids.
                result.add(new SelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            // Filter conversion and query failures are wrapped the same way as every other error
            // in this class.
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getRegions(Long discoveryItemId) throws AwsInventoryManagementException {
        try {
            AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, discoveryItemId);
            // Regions are listed for the discovery item (AWS account) loaded above, so the id
            // passed in must be one of the values returned by getAwsAccounts.
            List<Region> regions = regionService.get(di);
            List<SelectListItem> result = new ArrayList<>(regions.size());
            for (Region region : regions) {
                // Regions are labelled with their display name, not their name, unlike the other
                // entity lists here.
                result.add(new SelectListItem(region.getDisplayName(), region.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<Ec2InstanceSelectListItem> getEc2Instances(Long regionId) throws AwsInventoryManagementException {
        try {
            Region region = gr.get(Region.class, regionId);
            List<Ec2Instance> instances = ec2InstanceService.getByRegion(region);
            List<Ec2InstanceSelectListItem> result = new ArrayList<>(instances.size());
            // The local instance id is fetched only when the region has instances, so an empty
            // region skips that call and returns an empty list.
            if (!instances.isEmpty()) {
                Long localEc2InstanceId = ec2InstanceService.getLocalEc2InstanceId();
                for (Ec2Instance instance : instances) {
                    boolean local = false;
                    // When no local id is known, every item is marked as not local.
                    if (localEc2InstanceId != null) {
                        // Long.equals compares values, so a local id of 7 flags only the instance
                        // whose id is 7; comparing with == could miss equal ids held in different
                        // Long objects.
                        local = localEc2InstanceId.equals(instance.getId());
                    }
                    result.add(new Ec2InstanceSelectListItem(instance.getName(), instance.getId().toString(), local));
                }
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getAvailabilityZones(Long regionId) throws AwsInventoryManagementException {
        try {
            Region region = gr.get(Region.class, regionId);
            // Availability zones are scoped to the region loaded above.
            List<AvailabilityZone> availabilityZones = availabilityZoneService.getByRegion(region);
            List<SelectListItem> result = new ArrayList<>(availabilityZones.size());
            for (AvailabilityZone availabilityZone : availabilityZones) {
                result.add(new SelectListItem(availabilityZone.getName(), availabilityZone.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getSecurityGroups(Long regionId) throws AwsInventoryManagementException {
        try {
            Region region = gr.get(Region.class, regionId);
            // Security groups are scoped to the region loaded above.
            List<SecurityGroup> securityGroups = securityGroupService.getByRegion(region);
            List<SelectListItem> result = new ArrayList<>(securityGroups.size());
            for (SecurityGroup securityGroup : securityGroups) {
                result.add(new SelectListItem(securityGroup.getName(), securityGroup.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getVpcs(Long regionId) throws AwsInventoryManagementException {
        try {
            Region region = gr.get(Region.class, regionId);
            // VPCs are scoped to the region; their ids feed getSubnets.
            List<Vpc> vpcs = vpcService.getByRegion(region);
            List<SelectListItem> result = new ArrayList<>(vpcs.size());
            for (Vpc vpc : vpcs) {
                result.add(new SelectListItem(vpc.getName(), vpc.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getSubnets(Long vpcId) throws AwsInventoryManagementException {
        try {
            Vpc vpc = gr.get(Vpc.class, vpcId);
            // Subnets are looked up by VPC rather than by region, so a caller first picks a VPC
            // from getVpcs.
            List<Subnet> subnets = subnetService.getByVpc(vpc);
            List<SelectListItem> result = new ArrayList<>(subnets.size());
            for (Subnet subnet : subnets) {
                result.add(new SelectListItem(subnet.getName(), subnet.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public List<SelectListItem> getBucketsByRegion(Long regionId) throws AwsInventoryManagementException {
        try {
            Region region = gr.get(Region.class, regionId);
            // Buckets come from the S3 service filtered by the given region.
            List<Bucket> buckets = amazonS3Service.getByRegion(region);
            List<SelectListItem> result = new ArrayList<>(buckets.size());
            for (Bucket bucket : buckets) {
                result.add(new SelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_MANAGE_AWS_KEYPAIR")
    @Override
    @RemotingApiMethod
    public String createKeyPair(String regionVid, String keyPairName) throws AwsInventoryManagementException {
        try {
            // Both arguments are checked before any service call; a failed check carries the
            // message key and the field name, and is wrapped like any other error.
            ValidationUtils.assertNotEmpty(regionVid, "common.error.empty.value", "regionVid");
            ValidationUtils.assertNotEmpty(keyPairName, "common.error.empty.value", "keyPairName");
            // The region is passed as a vid string rather than the numeric id that the lookups
            // above use.
            KeyPair keyPair = keyPairService.createKeyPair(regionVid, keyPairName);
            // The returned vid is the identifier that downloadKeyPair accepts.
            return InventoryTypeService.toVid(keyPair);
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_MANAGE_AWS_KEYPAIR")
    @Override
    @RemotingApiMethod(skipResponseWrite = true)
    public File downloadKeyPair(String keyPairVid) throws AwsInventoryManagementException {
        try {
            ValidationUtils.assertNotEmpty(keyPairVid, "common.error.empty.value", "keyPairVid");
            // The cast assumes the vid refers to a key pair; a vid of another type gives a
            // ClassCastException, which is wrapped like any other error.
            KeyPair keyPair = (KeyPair) InventoryUtils.getExisting(gr, keyPairVid);
            // The download name is the key pair name plus ".pem", so a key pair named "deploy" is
            // offered as "deploy.pem".
            String keyPairFileName = keyPair.getName() + ".pem";
            // Call metadata belongs to the current remoting call; setting the custom name here
            // controls the name the client sees, independent of the temporary file's own name.
            CallMetadata callMetadata = CallContext.getCallMetadata();
            callMetadata.setResponseCustomFileName(keyPairFileName);
            // The temporary file is created empty with a generated name built from the "tmp"
            // prefix and suffix; the meaningful name comes only from the metadata above.
            File keyPairFile = File.createTempFile("tmp", "tmp");
            // Key material is written as UTF-8 bytes, replacing the empty temp file's contents,
            // and the file is returned as the download.
            FileUtils.writeByteArrayToFile(keyPairFile, keyPair.getKeyMaterial().getBytes(StandardCharsets.UTF_8));
            return keyPairFile;
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }

    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Override
    @Transactional(readOnly = true)
    @RemotingApiMethod
    public Integer getInstanceMaximumNetworkInterfaces(String instanceType) throws AwsInventoryManagementException {
        try {
            // The instance type string is passed unchanged to AwsUtils, whose result is returned
            // as is; any exception it throws is wrapped below.
            return AwsUtils.getInstanceMaximumNetworkInterfaces(instanceType);
        } catch (Exception e) {
            throw new AwsInventoryManagementException(e);
        }
    }
}
