/*
 * Prepares an AWS site-recovery source object for failback by setting its target region, target
 * vid, key pair and instance type, and by rebuilding its component mappings for disks and NICs. It
 * has two entry points. collectInformationFromOriginalInfo takes the targets from the OriginalInfo
 * stored on the replica AMI. collectInformationFromReplicationJob takes them from the original
 * source instance of the replication job. Each entry point works inside gr.write on the reattached
 * request object, clears its mappings before adding new ones, saves it and puts it back on the
 * request. Mappings come from the failover target instance's volumes and from the virtual NICs of
 * the AMI's last savepoint, looked up in the original region.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.ComponentMapping.MAPPING_TYPE;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryFailbackInitActionObject;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Executable for failback of a siteRecoveryObject for AWS
 * 
 */
@Component("SiteRecoveryAwsFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryFailbackInitActionObject extends AbstractSiteRecoveryFailbackInitActionObject
{
    
    /**
     * Finds the source instance's key pair by region and key name on the replication-job path.
     */
    @Autowired
    private KeyPairService keyPairService;

    /**
     * Finds a NIC's subnet inside its VPC when the NIC is not on the classic network.
     */
    @Autowired
    private SubnetService subnetService;

    /**
     * Finds each of a NIC's security groups by group id within the original region.
     */
    @Autowired
    private SecurityGroupService securityGroupService;

    @Autowired
    private VpcService vpcService;

    @Override
    public void collectInformationFromOriginalInfo(final RunSiteRecoveryActionItemRequest request) throws Exception
    {

        // All changes are made on the instance returned by gr.reattach, not the request's own
        // object. That instance is the one saved and stored back on the request.
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // load the replica ami
            final Ami replicaAmi = InventoryUtils.get(gr, actionObject.getSourceVid());
            // Fails with a localized error when the source vid does not resolve to an AMI, because
            // the failback targets are read from that AMI's OriginalInfo.
            if (replicaAmi == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exists"));
            }

            OriginalInfo originalInfo = replicaAmi.getOriginalInfo();
            // The error names the AMI so it is clear which replica has no recorded original
            // location.
            if (originalInfo == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available", replicaAmi.getName()));
            }

            // Copies the target location (luVid), target vid, key pair vid and instance type from
            // OriginalInfo.
            actionObject.setTargetLuVid(originalInfo.getLuVid()).setTargetVid(originalInfo.getVid()).setTargetKeyPairVid(originalInfo.getKeyPairVid()).setTargetLuVid(originalInfo.getLuVid()).setTargetInstanceType(originalInfo.getInstanceType());

            // Clearing first means the object ends up holding only the new mappings. An empty list
            // from collectComponentMappings leaves it with no mappings at all.
            actionObject.getComponentMappings().clear();
            actionObject.updateComponentMappings(collectComponentMappings(replicaAmi));

            gr.save(actionObject);
            // Later steps in the request then see the saved object with its new targets.
            request.setSiteRecoveryObject(actionObject);
        });

    }

    @Override
    public void collectInformationFromReplicationJob(final RunSiteRecoveryActionItemRequest request, final JobObject replicationJobObject) throws Exception
    {

        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // load the original source instance of the replication

            Ec2Instance replicationOriginalSourceInstance = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
            // When no key pair matches the instance's region and key name, the target key pair vid
            // is set to null below.
            KeyPair keyPair = keyPairService.getByRegionAndKeyName(replicationOriginalSourceInstance.getRegion(), replicationOriginalSourceInstance.getKeyPairName());

            actionObject.setTargetKeyPairVid(keyPair != null ? InventoryTypeService.toVid(keyPair) : null);
            // On this path the target location is the source instance's region, and the target vid
            // is left unchanged.
            actionObject.setTargetLuVid(InventoryTypeService.toVid(replicationOriginalSourceInstance.getRegion()));
            actionObject.setTargetInstanceType(replicationOriginalSourceInstance.getInstanceType());

            actionObject.getComponentMappings().clear();
            // Uses the String overload, which resolves the action object's source vid to an AMI
            // and yields an empty list if that fails.
            actionObject.updateComponentMappings(collectComponentMappings(actionObject.getSourceVid()));

            gr.save(actionObject);
            request.setSiteRecoveryObject(actionObject);
        });

    }

    /**
     * Resolves the vid with InventoryUtils.get. It returns an empty list when no AMI is found or
     * the AMI has no failover target vid; otherwise it delegates to the Ami overload.
     */
    private List<ComponentMapping> collectComponentMappings(String amiVid) throws Exception
    {
        final Ami ami = InventoryUtils.get(gr, amiVid);
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }

        return collectComponentMappings(ami);
    }

    /**
     * Builds one NORMAL mapping per volume of the failover target instance, then one per virtual
     * NIC of the AMI's last savepoint. For example, an instance with two volumes and a savepoint
     * with one NIC gives three mappings, volumes first.
     */
    private List<ComponentMapping> collectComponentMappings(final Ami ami) throws Exception
    {
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }

        // The failover target instance may be missing from inventory. In that case no disk
        // mappings are added, but NIC mappings still are.
        final Ec2Instance instance = InventoryUtils.get(gr, ami.getFailoverTargetVid());

        List<ComponentMapping> componentMappings = new ArrayList<ComponentMapping>();

        // Disks
        if (instance != null) {
            for (Volume volume : instance.getVolumes()) {
                ComponentMapping mapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                // Disk mappings carry only the volume's source vid and the NORMAL type, with no
                // target.
                mapping.setSourceVid(InventoryTypeService.toVid(volume)).setType(MAPPING_TYPE.NORMAL).setTypeCurrent(MAPPING_TYPE.NORMAL);
                componentMappings.add(mapping);
            }
        }

        // NICs
        Savepoint lastSp = ami.getLastSavepoint();
        // OriginalInfo is required even when there is no savepoint, because the region is resolved
        // before the savepoint is checked.
        if (ami.getOriginalInfo() == null) {
            throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available", ami.getName()));
        }
        // The original region scopes the VPC and security group lookups for every NIC.
        Region region = InventoryUtils.getExisting(gr, ami.getOriginalInfo().getLuVid());
        if (lastSp != null) {

            for (Nic nic : lastSp.getVirtualNics()) {

                // Get the original information
                AvailabilityZone availabilityZone = null;
                Subnet subnet = null;
                String primaryIp = null;
                // classic network
                if (nic.getVpcId() == null) {
                    // A NIC without a VPC id is treated as classic network. It gets an
                    // availability zone looked up by name and keeps a null subnet and primary IP.
                    availabilityZone = gr.getByName(AvailabilityZone.class, nic.getAvailabilityZoneId());
                } else {
                    // amazon network
                    Vpc vpc = vpcService.getByVpcIdAndRegion(nic.getVpcId(), region);
                    // The subnet is looked up within the VPC found by the NIC's VPC id and the
                    // original region. Only on this path is the primary IP kept.
                    subnet = subnetService.getBySubnetIdAndVpc(nic.getSubnetId(), vpc);
                    primaryIp = nic.getPrimaryIp();
                }

                // get the security groups
                List<String> securityGroupVids = new ArrayList<String>();
                // Security group ids that do not resolve in the original region are skipped, so
                // the mapping may list fewer groups than the NIC has.
                for (String sgId : nic.getSecurityGroupIdList()) {
                    SecurityGroup securityGroup = securityGroupService.getByGroupIdAndRegion(sgId, region);
                    if (securityGroup != null) {
                        securityGroupVids.add(InventoryTypeService.toVid(securityGroup));
                    }
                }

                // create the mapping
                ComponentMapping mapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                // Each current field starts equal to its original counterpart. The security group
                // vids are joined into one string by CommonUtils.getItemString, and the NIC's
                // network interface id becomes the source identifier.
                mapping.setSourceVid(InventoryTypeService.toVid(nic)).setPrimaryIp(primaryIp).setPrimaryIpCurrent(primaryIp).setTargetVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
                        .setTargetCurrentVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
                        .setAvailabilityZoneVid(availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null)
                        .setAvailabilityZoneCurrentVid(availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null).setSecurityGroupVids(CommonUtils.getItemString(securityGroupVids))
                        .setSecurityGroupCurrentVids(CommonUtils.getItemString(securityGroupVids)).setSourceIdentifier(nic.getNetworkInterfaceId()).setType(MAPPING_TYPE.NORMAL).setTypeCurrent(MAPPING_TYPE.NORMAL);
                componentMappings.add(mapping);
            }
        }

        return componentMappings;
    }

    private boolean isAmiAvailable(Ami ami)
    {
        // Both overloads of collectComponentMappings use this check to return an empty list
        // instead of building mappings.
        return (ami != null && ami.getFailoverTargetVid() != null);
    }

    @Override
    protected VirtualMachine getReplicaVm(RunSiteRecoveryActionItemRequest request)
    {
        // The replica VM is the failover target named in the action item context. It may be null
        // if that vid is no longer in inventory.
        return InventoryUtils.get(gr, request.getActionItemContext().getFailoverTargetVid());
    }

}
