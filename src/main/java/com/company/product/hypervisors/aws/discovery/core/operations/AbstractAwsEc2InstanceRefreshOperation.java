/*
 * Merges one freshly discovered EC2 instance into the stored inventory of its region. It loads the
 * stored counterparts into a context shaped like the discovered one: instances with the same
 * instance id, their volumes and network interfaces, and the region's VPCs, subnets, zones,
 * security groups and tags. DiscoveryUtils.compare splits the difference into insert, update and
 * delete contexts. Saves then run in order (groups and tags, then instances, then volumes and
 * interfaces), and stale volumes and interfaces are removed last. Subclasses run their own
 * discovery first and then call updateInstance; the injected services are used here only for
 * reads.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that bring one stored EC2 instance in line with what EC2 reports for it.
 */
public abstract class AbstractAwsEc2InstanceRefreshOperation extends AbstractAwsDiscoveryOperation {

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
    private TagService tagService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    /**
     * Stores the one accessible instance that a single-instance discovery found in the region: a
     * stored instance with the same id gets the new values, otherwise the instance is added. Its
     * security groups and tags not stored yet are added, and its volumes and network interfaces
     * are matched with the stored ones; stored ones it no longer has are removed. The other items
     * of the region are left as they are. Returns the stored instance.
     */
    protected Ec2Instance updateInstance(final AwsDiscoveryItem di, final String regionUuid, final AwsDiscoveryContext newContext) throws Exception {
        // Reads, comparison, saves and removals all run inside the one closure handed to
        // writeAndReturn, whose result is the stored instance.
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The item is reattached here, inside the closure, instead of using the caller's
                // object directly for the region lookup.
                final AwsDiscoveryItem localDi = gr.reattach(di);
                final Region region = regionService.get(localDi, regionUuid);
                if (region == null) {
                    // A region missing from the store ends the closure before anything is saved.
                    throw new FeatureNotSupportedException("Region not found: " + regionUuid);
                }
                // Only the first instance is used; AccountInstanceOperation makes sure the context
                // holds exactly one before calling.
                final Ec2Instance newInstance = newContext.getEc2Instances().get(0);

                // Matches on region and instance id together, so the same instance id in another
                // region is not considered. An empty result means the instance was never stored,
                // and the comparison treats it as new.
                final List<Ec2Instance> storedInstances = gr.getMultipleByAttribute(Ec2Instance.class, null,
                        Ec2Instance.COLUMN_REGION, region, Ec2Instance.COLUMN_INSTANCE_ID, newInstance.getInstanceId());
                final List<Volume> storedVolumes = new ArrayList<>();
                final List<NetworkInterface> storedNetworkInterfaces = new ArrayList<>();
                // Only the volumes and interfaces of the matching instances are loaded, so the
                // deletions at the end can only hit rows of this instance, never those of other
                // instances in the region.
                for (Ec2Instance storedInstance : storedInstances) {
                    storedVolumes.addAll(volumeService.getByEc2Instance(storedInstance));
                    storedNetworkInterfaces.addAll(networkInterfaceService.getByEc2Instance(storedInstance));
                }
                // The whole region's VPCs, subnets, zones, groups and tags are loaded so that
                // discovered references can be matched with stored rows instead of being inserted
                // again.
                final List<Vpc> storedVpcs = vpcService.getByRegion(region);
                final List<Region> regions = new ArrayList<>(1);
                regions.add(region);

                // Built in the same shape as the discovered context so the two can be compared
                // type by type; the instance list is copied rather than shared with the query
                // result.
                final AwsDiscoveryContext initialContext = AwsDiscoveryContext.newEmpty()
                        .setRegions(regions)
                        .setEc2Instances(new ArrayList<>(storedInstances))
                        .setVolumes(storedVolumes)
                        .setNetworkInterfaces(storedNetworkInterfaces)
                        .setVpcs(storedVpcs)
                        .setSubnets(subnetService.getByVpc(storedVpcs))
                        .setAvailabilityZones(availabilityZoneService.getByRegion(region))
                        .setSecurityGroups(securityGroupService.getByRegion(region))
                        .setTags(tagService.getByRegion(region));

                // Of the delete context, only volumes and network interfaces are acted on below;
                // stored groups, tags, VPCs, subnets and zones are never removed here.
                final AwsComparedContext compared = DiscoveryUtils.compare(newContext, initialContext);
                final AwsDiscoveryContext insertContext = compared.getInsertContext();
                final AwsDiscoveryContext updateContext = compared.getUpdateContext();

                // The single-instance discovery knows only this instance's groups and tags, so the
                // stored items it did not report stay; only the new ones are added.
                for (SecurityGroup securityGroup : insertContext.getSecurityGroups()) {
                    // A new group whose VPC has no id would point to an unsaved row, so the link
                    // is dropped; the VPC itself is not created here.
                    if (securityGroup.getVpc() != null && securityGroup.getVpc().getId() == null) {
                        securityGroup.setVpc(null);
                    }
                    // New groups and tags get the stored region loaded above as their parent.
                    securityGroup.setRegion(region);
                }
                for (Tag tag : insertContext.getTags()) {
                    tag.setRegion(region);
                }
                gr.save(insertContext.getSecurityGroups());
                gr.save(updateContext.getSecurityGroups());
                gr.save(insertContext.getTags());
                gr.save(updateContext.getTags());

                // Insert entries come first, so when there was no stored match the returned
                // instance is the newly added one.
                final List<Ec2Instance> instances = new ArrayList<>(insertContext.getEc2Instances());
                instances.addAll(updateContext.getEc2Instances());
                for (Ec2Instance instance : instances) {
                    instance.setRegion(region);
                    // Zones and subnets not stored yet arrive with only their uuid; they are
                    // linked by the next refresh of the account.
                    AvailabilityZone availabilityZone = instance.getAvailabilityZone();
                    if (availabilityZone != null && availabilityZone.getId() == null) {
                        instance.setAvailabilityZone(null);
                    }
                    Subnet subnet = instance.getSubnet();
                    if (subnet != null && subnet.getId() == null) {
                        instance.setSubnet(null);
                    }
                }
                gr.save(instances);

                // Volumes come after the instances because each volume's non-null instance column
                // must point to a saved instance.
                gr.save(insertContext.getVolumes());
                gr.save(updateContext.getVolumes());
                gr.save(insertContext.getNetworkInterfaces());
                gr.save(updateContext.getNetworkInterfaces());
                // Removal comes last, after the new and updated rows are saved.
                gr.remove(compared.getDeleteContext().getVolumes());
                gr.remove(compared.getDeleteContext().getNetworkInterfaces());

                // Null when the comparison produced no instance to insert or update; otherwise the
                // first entry, which with one discovered instance is its stored form.
                return (T) (instances.isEmpty() ? null : instances.get(0));
            }
        });
    }
}
