/*
 * Converts AWS discovery model objects, KMS keys and savepoint disks and NICs into typed inventory
 * node DTOs for the inventory layer. Each create overload builds its DTO and then chains the
 * common identity setters: identifier, a vid from InventoryTypeService.toVid, name and
 * accessibility. The boolean flag asks for heavier extended info, but only the EC2 instance and
 * AMI overloads read it. Those overloads and the region and KMS overloads call the injected
 * services for transporter, AMI, instance and discovery-item lookups. The service exceptions
 * caught here are reported through the inherited alerter, and the node is still returned with a
 * fallback value.
 */
package com.company.product.hypervisors.aws.inventory.facade.factory;

import com.company.product.api.hypervisors.aws.inventory.model.AmiExtendedNodeInfo;
import com.company.product.api.hypervisors.aws.inventory.model.AmiNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.AvailabilityZoneNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceExtendedNodeInfo;
import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.KeyPairNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.KmsNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.NetworkInterfaceNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.OriginalInfoDto;
import com.company.product.api.hypervisors.aws.inventory.model.RegionNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.SecurityGroupNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.SubnetNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.VolumeNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.VpcNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.SavepointDiskNode;
import com.company.product.api.services.inventory.model.SavepointNicNode;
import com.company.product.hypervisors.aws.discovery.core.exception.AmiServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An Inventory node factory for AWS nodes
 */
@Component
public class AwsInventoryNodeFactory extends AbstractInventoryNodeFactory
{
    /**
     * Lists transporter hosts per region; used by the region overload and by hasTransporter.
     */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * Supplies the local EC2 instance id for the marketplace transporter check, and loads an AMI's
     * failover target instance.
     */
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    /**
     * Finds the AMI whose failover target is a given instance, so its last savepoint's NICs can be
     * shown in the instance's extended info.
     */
    @Autowired
    private AmiService amiService;

    /**
     * Resolves the discovery item that owns a KMS key's region, which gives the key node its
     * account type.
     */
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    
    /**
     * The node's type string is the discovery item's type enum name. The extended-info flag is
     * ignored.
     */
    protected InventoryNode create(AwsDiscoveryItem di, boolean fillInExtendedInfo)
    {
        AwsDiscoveryItemNodeDto node =
                new AwsDiscoveryItemNodeDto(di.getType().name());

        return node.setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di)).setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    protected InventoryNode create(Region region,boolean fillInExtendedInfo)
    {

        RegionNodeDto node = new RegionNodeDto();
        // Defaults to false so the region node is still built when the transporter lookup fails.
        boolean hasTransporter=false;
    
        try {
             hasTransporter= ! awsTransporterHostService.getTransportersByRegion(region).isEmpty();
        }catch (AwsTransporterHostServiceException e) {
            alerter.error(e);
        }
        
        // The account type comes from the owning discovery item's type name, so the region is
        // expected to have a discovery item.
        node.setHasTransporter(hasTransporter).setAccountType(region.getDiscoveryItem().getType().name());     
        // The display name is not the stored name. It is a localized string looked up from the
        // region's uuid by resolveRegionName.
        return node.setIdentifier(region.getId())
                .setVid(InventoryTypeService.toVid(region))
                .setName(resolveRegionName(region.getUuid()))
                .setAccessible(region.isAccessible());
    }
    
    protected InventoryNode create(KmsKey kmsKey,boolean fillInExtendedInfo)
    {

        KmsNodeDto node = new KmsNodeDto();
        // Stays null if the lookup throws, and the account type on the node then becomes null.
        AwsDiscoveryItem awsDiscoveryItem = null;
        try {           
            awsDiscoveryItem = awsDiscoveryItemService.getDiscoveryItemByRegion(kmsKey.getRegion());
        }catch (AwsDiscoveryItemServiceException ex) {
            alerter.error(ex);
        }
        // KMS key nodes are always marked as having no transporter, and they are always
        // accessible.
        node.setHasTransporter(false).setAccountType(awsDiscoveryItem == null ? null : awsDiscoveryItem.getType().name());
     
        return node.setIdentifier(kmsKey.getId())
                .setVid(InventoryTypeService.toVid(kmsKey))
                .setName(kmsKey.getKmsKey())
                .setAccessible(true);
    }

    protected InventoryNode create(Vpc vpc,boolean fillInExtendedInfo)
    {
        // The VPC id and CIDR block go into the DTO constructor, and the common identity fields
        // follow.
        VpcNodeDto node = new VpcNodeDto(vpc.getVpcId(),vpc.getCidrBlock());
        return
            node.setIdentifier(vpc.getId())
                .setVid(InventoryTypeService.toVid(vpc))
                .setName(vpc.getName())
                    .setAccessible(vpc.isAccessible());
    }
 
    protected InventoryNode create(Subnet subnet,boolean fillInExtendedInfo)
    {
        SubnetNodeDto node = new SubnetNodeDto(subnet.getSubnetId(),subnet.getCidrBlock(),subnet.getAvailabilityZoneId());
        // The parent name is set only when a parent exists. The parent is cast to Identifiable to
        // read its name.
        if(subnet.getParent()!=null) {
            node.setParentName(((Identifiable) subnet.getParent()).getName());
        }
        // Accessibility is taken from the subnet's VPC, not from the subnet itself, so getVpc()
        // must not be null here.
        return
                node.setIdentifier(subnet.getId())
                    .setVid(InventoryTypeService.toVid(subnet))
                    .setName(subnet.getName())
                        .setAccessible(subnet.getVpc().isAccessible());
    }

    protected InventoryNode create(Ec2Instance instance,boolean fillInExtendedInfo)
    {
        // The instance's licensed unit identifiers are collapsed into a set of lids carried by the
        // node.
        Set<String> lids = LicensingUtils.collectLidSet(instance.getLicensedUnitIdentifiers());
        Ec2InstanceNodeDto node =
                new Ec2InstanceNodeDto(instance.getInstanceId(),
                        instance.getState().getValue(),
                        instance.getInstanceType(),
                        instance.getVirtualizationType(),
                        lids,
                        instance.hasRootDisk(),
                        InventoryTypeService.toVid( instance.getRegion()),
                        instance.isWindowsPlatform(), instance.getDiscoveryItem().getType().name(),
                        instance.getOsType().name());
        
        // The marketplace flag is set in both basic and extended mode. It also changes how
        // hasTransporter counts transporters.
        node.setHasMarketplaceId(instance.hasMarketplaceId());

        // Volumes, NICs, networking, security groups and the transporter flag are filled in only
        // when extended info is requested.
        if(fillInExtendedInfo) {
            
            Ec2InstanceExtendedNodeInfo info =
                    new Ec2InstanceExtendedNodeInfo(
                            InventoryTypeService.toVid(instance.getRegion()),
                                instance.getKeyPairName());
            
            List<Volume> volumes = instance.getVolumes();
            // The array is sized to the volume list. Each volume goes through create(Volume,
            // false), which returns a VolumeNodeDto, so the cast holds.
            VolumeNodeDto [] volumeNodes = new VolumeNodeDto[volumes.size()];
            int i=0;
            for (Volume volume : volumes) {
                volumeNodes[i++]=(VolumeNodeDto)create(volume, false);
            }
            info.setDisks(volumeNodes);
            info.setSize(instance.getCapacityKb());
            
            // NICs come from the last savepoint of the AMI whose failover target vid equals this
            // instance's vid. If there is no such AMI, or it has no savepoint, no NICs are set. An
            // AmiServiceException is reported, and the rest of the extended info is still filled.
            try {
                Ami ami = amiService.getByFailoverTargetVid(InventoryTypeService.toVid(instance));
                
                if(ami != null && ami.getLastSavepoint() != null ) {
                    
                    final SavepointNicNode[] savepointNicNodes  = new SavepointNicNode[ami.getLastSavepoint().getVirtualNics().size()];
                    // The volume loop's index is reused, so it must be reset before filling the
                    // NIC array.
                    i=0;
                    for (Nic nic : ami.getLastSavepoint().getVirtualNics()) {
                        savepointNicNodes[i++]=(SavepointNicNode)create(nic);
                }
                
                info.setNics(savepointNicNodes);
                
            }
                
            } catch (AmiServiceException e) {
                
                alerter.error(e);
            }
            
       
            List<SecurityGroup> securityGroups = instance.getSecurityGroups();
            // Each security group is shown as "name (groupId)". For example, a group named web
            // with id sg-1 becomes "web (sg-1)".
            List<String> securityGroupIds=securityGroups.stream().map(s->(s.getName()+" ("+s.getGroupId()+")")).collect(Collectors.toList());
                
            // The VPC and subnet fields become null when the instance has no VPC or subnet. The
            // availability zone is read without a null check.
            info.setVirtualizationType(instance.getVirtualizationType()).
            setInstanceType(instance.getInstanceType()).           
            setVpcId(instance.getVpc()==null ? null:instance.getVpc().getVpcId()).
            setVpcCidrBlock(instance.getVpc()==null ? null :  instance.getVpc().getCidrBlock()).
            setSubnetId(instance.getSubnet()==null ? null : instance.getSubnet().getSubnetId()).
            setSubnetCidrBlock(instance.getSubnet()==null ? null :  instance.getSubnet().getCidrBlock()).
            setAvailabilityZoneId(instance.getAvailabilityZone().getName()).
            setSecurityGroupIds(securityGroupIds);

            node.setExtendedInfo(info);
            // The transporter flag is set only in extended mode, because hasTransporter needs
            // service lookups.
            node.setHasTransporter(hasTransporter(instance));
        }
        
        return
            node.setIdentifier(instance.getId())
                .setVid(InventoryTypeService.toVid(instance))
                .setName(instance.getName())
                    .setAccessible(instance.isAccessible());
    }
    
    /**
     * Returns true when the instance's region has any transporter. For marketplace instances, a
     * transporter counts only if it is not deployed on the local EC2 instance and its
     * Windows-platform flag matches the instance's. Any Throwable, including unchecked ones, is
     * reported and yields false. Example: a marketplace Linux instance whose region has one
     * transporter on the local instance and one Windows transporter gets false.
     */
    private boolean hasTransporter(Ec2Instance instance) {
        
        try {
            List<TransporterHost> transporters;

            transporters = awsTransporterHostService.getTransportersByRegion(instance.getRegion());
            boolean hasTransporter = !transporters.isEmpty();
            /*
             * For marketplace instances only transporters that are not deployed on the local EC2 instance
             * and that match the instance platform count.
             */
           
            if (hasTransporter && instance.hasMarketplaceId()) {
                // The region-wide result is discarded and rebuilt from only the qualifying
                // transporters.
                hasTransporter=false;

                // When the local instance id is null, the local-deployment test is skipped and
                // only the platform match decides.
                Long localEc2InstanceId = ec2InstanceService.getLocalEc2InstanceId();
                for (TransporterHost th : transporters) {
                    // The loop never breaks, so once a qualifying transporter sets the flag to
                    // true, later non-qualifying ones cannot reset it.
                    if ((localEc2InstanceId != null && th.getAwsDeploymentInfo().getEc2Instance()!=null && th.getAwsDeploymentInfo().getEc2Instance().getId().equals(localEc2InstanceId)) 
                            || instance.isWindowsPlatform() != th.getAwsDeploymentInfo().getIsWindowsPlatform()) {
                      continue;
                    } else {
                        hasTransporter=true;
                    }
                }
            }
            return hasTransporter;
        }catch(Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Builds an AMI node. The Windows flag comes from its failover target instance, and the
     * extended info comes from its last savepoint and original info.
     */
    protected InventoryNode create(Ami ami,boolean fillInExtendedInfo)
    {
        
        // Stays false when there is no failover target, when the instance is not found, or when
        // the lookup throws.
        boolean isWindowsPlatform = false;
        if(ami.getFailoverTargetVid()!= null) {
            try {
                // The failover target vid is turned back into an instance id before the instance
                // is loaded.
                Ec2Instance ec2Instance = ec2InstanceService.getById(InventoryTypeService.getIdFromVid(ami.getFailoverTargetVid()));
                if(ec2Instance!=null) {
                    isWindowsPlatform=ec2Instance.isWindowsPlatform();
                }
            }catch(Ec2InstanceServiceException ex) {
                alerter.error(ex);
            }

        }
       
       
            // The replication state is passed as its toString() form, and the failover target vid
            // is passed through unchanged, even when null.
            AmiNodeDto node =
                    new AmiNodeDto(InventoryTypeService.toVid(ami.getRegion()),
                            ami.getVirtualizationType(),
                            ami.hasRootDisk(),
                            ami.getOriginInstanceId(),
                            ami.getReplicationState().toString(),
                            ami.getFailoverTargetVid(),
                            isWindowsPlatform
                            );
            
            node.setIsReplica(ami.isReplica());
            

            if(fillInExtendedInfo) {

                AmiExtendedNodeInfo info = new AmiExtendedNodeInfo();
                Savepoint lastSavepoint = ami.getLastSavepoint();
                // Disks, NICs, size, instance type and virtualization type are filled only when a
                // last savepoint exists. Otherwise the info carries at most the original info.
                if(lastSavepoint!=null) {
                    
                    // Each savepoint disk goes through create(Disk), which returns a
                    // SavepointDiskNode, so the cast holds.
                    SavepointDiskNode [] volumeNodes = new SavepointDiskNode[lastSavepoint.getVirtualDisks().size()];
                    int i=0;
                    for (Disk disk : lastSavepoint.getVirtualDisks()) {
                        volumeNodes[i++]=(SavepointDiskNode)create(disk);
                    }
                    
                    info.setDisks(volumeNodes);
                    
                    // The index is reset after the disk loop so that NICs fill their own array
                    // from position zero.
                    SavepointNicNode [] savepointNicNodes = new SavepointNicNode[lastSavepoint.getVirtualNics().size()];
                    i=0;
                    for (Nic nic : lastSavepoint.getVirtualNics()) {
                        savepointNicNodes[i]=(SavepointNicNode)create(nic);
                        ++i;
                    }
                    info.setNics(savepointNicNodes);
                    
                    // The size is the AMI's capacity in KB, not a value taken from the savepoint.
                    info.setSize(ami.getCapacityKb());
                    info.setInstanceType(lastSavepoint.getInstanceType()).setVirtualizationType(lastSavepoint.getVirtualizationType());
               

                }
                
                // Original info is copied whenever present, independent of whether a savepoint
                // exists.
                if(ami.getOriginalInfo()!=null) {
                    OriginalInfoDto originalInfoDto = new OriginalInfoDto(ami.getOriginalInfo().getId(),
                            ami.getOriginalInfo().getName(),ami.getOriginalInfo().getLuVid(),
                            ami.getOriginalInfo().getVid(), ami.getOriginalInfo().getKeyPairVid(),
                            ami.getOriginalInfo().getSubnetVid(), ami.getOriginalInfo().getAvailabilityZoneVid(),
                            ami.getOriginalInfo().getInstanceType(), ami.getOriginalInfo().getSecurityGroupVids());
                    info.setOriginalInfo(originalInfoDto);

                }
                
                // The extended info is attached even when neither a savepoint nor original info
                // exists, leaving it empty.
                node.setExtendedInfo(info);
        
            }
                
            return
                node.setIdentifier(ami.getId())
                    .setVid(InventoryTypeService.toVid(ami))
                    .setName(ami.getName())
                        .setAccessible(ami.isAccessible());
    }
    
    /**
     * Savepoint disks are always marked processable and replicable. The allocated size is the disk
     * capacity already in KB, so no conversion is needed, unlike for volumes.
     */
    private InventoryNode create(Disk disk) {
          
        
        return new
                SavepointDiskNode().setIsRoot(disk.getIsRoot()).setStorageVid(disk.getStorageVid())
                .setCanBeProcessed(true).setAllocated(disk.getCapacityInKb()).setName(disk.getName())
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk)).setReplicable(true);
        

    }

    /**
     * Copies the savepoint NIC's network fields into the node and always marks it processable.
     * Unlike the volume and interface nodes, no accessibility or replicable flag is set.
     */
    private InventoryNode create(Nic nic) {
        
        return new
                SavepointNicNode().setNetworkInterfaceId(nic.getNetworkInterfaceId()).setAvailabilityZoneId(nic.getAvailabilityZoneId()).
                setSecurityGroupIds(nic.getSecurityGroupIds()).setSubnetId(nic.getSubnetId()).
                setVpcId(nic.getVpcId()).setPrimaryIp(nic.getPrimaryIp()).setNicIdentifier(nic.getNicIdentifier()).setCanBeProcessed(true)
                .setNetworkVid(nic.getNetworkVid()).setName(nic.getName()).setIdentifier(nic.getId())
                .setVid(InventoryTypeService.toVid(nic));
        

    }

    /**
     * Volumes are always accessible, processable and replicable, with no storage vid. The long
     * multiplier avoids int overflow. For example, 8 GB gives 8 × 1024 × 1024 = 8,388,608 KB.
     */
    protected InventoryNode create(Volume volume, boolean fillInExtendedInfo)
    {
        // size is reported in GB, allocated is expected in KB
        return new
                VolumeNodeDto(volume.getVolumeId(), volume.getDevice()).setDiskIdentifier(volume.getDiskIdentifier())
                .setAllocated(volume.getSizeInGb() * 1024L * 1024L).setCanBeProcessed(true).setStorageVid(null).setIsRoot(volume.getIsRoot())
                .setIdentifier(volume.getId()).setVid(InventoryTypeService.toVid(volume))
                .setName(volume.getName()).setAccessible(true).setReplicable(true);
    }

    /**
     * The network vid is the subnet's vid, or null without a subnet. Accessibility comes from the
     * owning EC2 instance, which must be present.
     */
    protected InventoryNode create(NetworkInterface networkInterface, boolean fillInExtendedInfo)
    {
        return
            new NetworkInterfaceNodeDto(networkInterface.getNetworkInterfaceId())
                .setCanBeProcessed(true).setNetworkVid(networkInterface.getSubnet()!=null? InventoryTypeService.toVid(networkInterface.getSubnet()):null)
                .setIdentifier(networkInterface.getId()).setVid(InventoryTypeService.toVid(networkInterface))
                    .setName(networkInterface.getName()).setAccessible(networkInterface.getEc2Instance().isAccessible()).setReplicable(true);
    }
    
    protected InventoryNode create(SecurityGroup securityGroup, boolean fillInExtendedInfo)
    {
        // Only the group id is specific to this node. The rest are the common identity fields.
        SecurityGroupNodeDto node = new SecurityGroupNodeDto(securityGroup.getGroupId());
        
        return node.setIdentifier(securityGroup.getId())
                .setVid(InventoryTypeService.toVid(securityGroup))
                .setName(securityGroup.getName())
                .setAccessible(securityGroup.isAccessible());
    }
    
    protected InventoryNode create(AvailabilityZone availabilityZone, boolean fillInExtendedInfo)
    {
        // Availability zones carry only the common identity fields. The extended-info flag is
        // ignored.
        AvailabilityZoneNodeDto node = new AvailabilityZoneNodeDto();
        return
            node.setIdentifier(availabilityZone.getId())
                .setVid(InventoryTypeService.toVid(availabilityZone))
                .setName(availabilityZone.getName())
                    .setAccessible(availabilityZone.isAccessible());
    }
    
    protected InventoryNode create(KeyPair keyPair, boolean fillInExtendedInfo)
    {
        // Key pairs carry only the common identity fields. The extended-info flag is ignored.
        KeyPairNodeDto node = new KeyPairNodeDto();
        return
            node.setIdentifier(keyPair.getId())
                .setVid(InventoryTypeService.toVid(keyPair))
                .setName(keyPair.getName())
                    .setAccessible(keyPair.isAccessible());
    }
    
    
    /**
     * Builds the message key "aws.region." plus the uuid and returns the localized text that Lang
     * holds for it.
     */
    private static String resolveRegionName(String uuid) {
        
        return Lang.get("aws.region" + '.' + uuid);
    }
}
