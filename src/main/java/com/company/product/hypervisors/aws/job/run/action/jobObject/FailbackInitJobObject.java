/*
 * Prepares an AWS failback job-object by filling its SourceObject with the target location and the
 * component mappings the failback uses. There are two entry points:
 * collectInformationFromOriginalInfo reads the location stored in the replica AMI's OriginalInfo,
 * and collectInformationFromReplicationJob reads it from the instance the replication originally
 * copied. Each runs inside gr.write, reattaches the source object, clears its component mappings
 * and rebuilds them through collectComponentMappings, then saves the object and puts it back into
 * the request context. The mappings come from the volumes of the AMI's failover target instance
 * and from the NICs of the AMI's last savepoint, resolved within the region named by OriginalInfo.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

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
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackInitJobObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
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
 * Implementation of {@link AbstractFailbackInitJobObject} for AWS.
 */
@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

    /** Bean name of this class. */
    public static final String BEAN_NAME = "AwsFailbackInitJobObject";

    /**
     * Used only by collectInformationFromReplicationJob, to turn the original instance's region
     * and key name into a key pair vid.
     */
    @Autowired
    private KeyPairService keyPairService;

    /**
     * The subnet, security group and VPC services resolve savepoint NIC identifiers into inventory
     * objects within the original region.
     */
    @Autowired
    private SubnetService subnetService;

    @Autowired
    private SecurityGroupService securityGroupService;

    @Autowired
    private VpcService vpcService;

    /**
     * Takes the failback target directly from the replica AMI named by the source object's source
     * vid. It fails with a localized message when that AMI is missing or has no OriginalInfo, and
     * it does so before any field of the source object is changed.
     */
    @Override
    public void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception {
        gr.write(() -> {

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Ami replicaAmi = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if(replicaAmi == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
            }

            OriginalInfo originalInfo = replicaAmi.getOriginalInfo();
            if(originalInfo == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available", replicaAmi.getName()));
            }

            // Set original Location info from Replica OriginalInfo
            sourceObject
                .setTargetLuVid(originalInfo.getLuVid())
                .setTargetVid(originalInfo.getVid())
                .setTargetInstanceType(originalInfo.getInstanceType())
                .setTargetKeyPairVid(originalInfo.getKeyPairVid());

            // Collect and set Component mappings
            sourceObject.getComponentMappings().clear();
            // Mappings are rebuilt from the AMI already loaded here, so the same OriginalInfo
            // checked above also supplies the region that scopes the NIC lookups.
            sourceObject.updateComponentMappings(collectComponentMappings(replicaAmi));

            // The new target fields and the mappings are persisted inside the same gr.write block
            // that made the edits.
            gr.save(sourceObject);

            // Reload the request with the updated context
            request.getContext().setSourceObject(sourceObject);
        });
    }


    /**
     * Fills the target from the instance the replication originally copied, given by sourceVid,
     * rather than from OriginalInfo. Unlike the other entry point it sets no target vid. The
     * mappings still come from the AMI at the source object's own source vid.
     */
    @Override
    public void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid) throws Exception {
        gr.write(() -> {

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Ec2Instance replicationOriginalSourceInstance = InventoryUtils.getExisting(gr, sourceVid);
            // Same lookup as in ApplyOriginalInfoToTargetObject: region plus key name, and a
            // missing pair gives a null target key pair vid.
            KeyPair keyPair = keyPairService.getByRegionAndKeyName(replicationOriginalSourceInstance.getRegion(), replicationOriginalSourceInstance.getKeyPairName());
            String targetKpVid = (keyPair != null ? toVid(keyPair) : null);
            sourceObject.setTargetLuVid(toVid(replicationOriginalSourceInstance.getRegion()));
            sourceObject.setTargetInstanceType(replicationOriginalSourceInstance.getInstanceType());
            sourceObject.setTargetKeyPairVid(targetKpVid);

            // Collect and set Component mappings
            sourceObject.getComponentMappings().clear();
            // The String overload loads the AMI first. If the AMI is missing or has no failover
            // target, it returns an empty list, so the job-object ends with no mappings instead of
            // failing.
            sourceObject.updateComponentMappings(collectComponentMappings(sourceObject.getSourceVid()));

            gr.save(sourceObject);

            // Reload the request with the updated context
            request.getContext().setSourceObject(sourceObject);
        });
    }

    /**
     * Accepts an AMI vid and tolerates an AMI that cannot be found. The Ami overload repeats the
     * availability check, so calling it directly is guarded in the same way.
     */
    private List<ComponentMapping> collectComponentMappings(String amiVid) throws Exception {
        Ami ami = InventoryUtils.get(gr, amiVid);
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }

        return collectComponentMappings(ami);
    }

    /**
     * Builds one NORMAL mapping per failover-target volume, then one per savepoint NIC. Example: a
     * failover instance with two volumes and a last savepoint with one NIC gives three mappings,
     * the two volume mappings first.
     */
    private List<ComponentMapping> collectComponentMappings(Ami ami) throws Exception {
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }

        // If the failover target instance is not found, no volume mappings are added, but NIC
        // mappings are still built.
        Ec2Instance instance = InventoryUtils.get(gr, ami.getFailoverTargetVid());

        List<ComponentMapping> componentMappings = new ArrayList<ComponentMapping>();
        if(instance!= null) {
            for (Volume volume : instance.getVolumes()) {
                ComponentMapping mapping = new JobObjectComponentMapping();
                mapping.setSourceVid(toVid(volume))
                    .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                    .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(mapping);
            }
        }

        Savepoint lastSp = ami.getLastSavepoint();
        // Region comes from the OriginalInfo Lu vid. The region scopes the VPC and security group
        // lookups below.
        if (ami.getOriginalInfo() == null) {
            // This check runs after the volume mappings are built, so an AMI without OriginalInfo
            // fails the whole call even though those mappings were already collected.
            throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available", ami.getName()));
        }
        Region region = InventoryUtils.getExisting(gr, ami.getOriginalInfo().getLuVid());


        // Without a last savepoint, only volume mappings are returned.
        if(lastSp != null) {
            for (Nic nic : lastSp.getVirtualNics()) {
                AvailabilityZone availabilityZone = null;
                Subnet subnet = null;
                String primaryIp = null;

                // A NIC without a VPC id is placed by availability zone name and gets no subnet or
                // primary IP. A VPC NIC is placed by subnet, keeps its primary IP and gets no
                // availability zone. Each mapping therefore carries at most one of subnet vids or
                // availability zone vids.
                if (nic.getVpcId() == null) {
                    availabilityZone = gr.getByName(AvailabilityZone.class, nic.getAvailabilityZoneId());
                } else {
                    // The lookups are chained: first the VPC by id within the original region,
                    // then the subnet by id within that VPC.
                    Vpc vpc = vpcService.getByVpcIdAndRegion(nic.getVpcId(), region);
                    subnet = subnetService.getBySubnetIdAndVpc(nic.getSubnetId(), vpc);
                    primaryIp = nic.getPrimaryIp();
                }

                List<String> securityGroupVids = new ArrayList<>();

                // Security groups not found in the region are dropped, so the stored list can be
                // shorter than the NIC's own list.
                for(String sgId: nic.getSecurityGroupIdList()) {
                    SecurityGroup securityGroup = securityGroupService.getByGroupIdAndRegion(sgId, region);
                    if(securityGroup != null) {
                        securityGroupVids.add(toVid(securityGroup));
                    }
                }

                ComponentMapping mapping = new JobObjectComponentMapping();

                // Each base field and its Current counterpart get the same value, so initial and
                // current values start out equal. The source identifier holds the network
                // interface id.
                mapping
                    .setSourceVid(toVid(nic))
                    .setPrimaryIp(primaryIp)
                    .setPrimaryIpCurrent(primaryIp)
                    .setTargetVid( subnet != null ? toVid(subnet) : null)
                    .setTargetCurrentVid( subnet != null ? toVid(subnet) : null)
                    .setAvailabilityZoneVid( availabilityZone != null ? toVid(availabilityZone) : null )
                    .setAvailabilityZoneCurrentVid( availabilityZone != null ? toVid(availabilityZone) : null )
                    .setSecurityGroupVids(CommonUtils.getItemString(securityGroupVids))
                    .setSecurityGroupCurrentVids(CommonUtils.getItemString(securityGroupVids))
                    .setSourceIdentifier(nic.getNetworkInterfaceId())
                    .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                    .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);

                componentMappings.add(mapping);
            }
        }

        return componentMappings;
    }

    /**
     * An AMI can be used for mapping only when it exists and records a failover target vid; if
     * either is missing, the mapping list is empty.
     */
    private boolean isAmiAvailable(Ami ami) {
        return ami != null && ami.getFailoverTargetVid() != null;
    }
}
