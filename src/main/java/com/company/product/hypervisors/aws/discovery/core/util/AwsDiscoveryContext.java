/*
 * Holds the AWS resources found by discovery, one list per resource kind, and turns them into
 * per-type id sets. newEmpty gives a context whose lists can be appended to. mergeFrom folds
 * another context's results into it, and toMap groups the collected ids by resource type. The
 * lists are shared mutable state: mergeFrom writes into this object's own lists, so those lists
 * must be non-null and modifiable, which newEmpty ensures for every list it sets.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.constants.AwsConstants.TYPE;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates a getter and a setter for each field, and chain = true makes each setter return
 * this, which the single-expression construction in newEmpty relies on.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryContext {
	private List<Region> regions;
	private List<Ec2Instance> ec2Instances;
	private List<Volume> volumes;
	private List<Vpc> vpcs;
	private List<Subnet> subnets;
	private List<AvailabilityZone> availabilityZones;
	private List<SecurityGroup> securityGroups;
	private List<NetworkInterface> networkInterfaces;
	private List<KeyPair> keyPairs;
	private List<Ami> replicaAmis;
	private List<Tag> tags;
	private List<Bucket> buckets;
	private List<Ec2Instance> addressChangedEc2Instances;

	public static AwsDiscoveryContext newEmpty() {
		// Each list set here is a fresh ArrayList, so mergeFrom can append to it. A context built
		// with plain new has null lists, and mergeFrom on it throws NullPointerException.
		return new AwsDiscoveryContext().setRegions(new ArrayList<>()).setEc2Instances(new ArrayList<>())
				.setVolumes(new ArrayList<>()).setVpcs(new ArrayList<>()).setSubnets(new ArrayList<>())
				.setAvailabilityZones(new ArrayList<>()).setSecurityGroups(new ArrayList<>())
				.setNetworkInterfaces(new ArrayList<>()).setKeyPairs(new ArrayList<>()).setReplicaAmis(new ArrayList<>())
				.setTags(new ArrayList<>()).setBuckets(new ArrayList<>());
	}

	/**
	 * Appends every element of the given context's twelve lists to the matching lists here, in
	 * place, and leaves the argument unchanged. Nothing is deduplicated, so merging the same
	 * context twice doubles its entries. Both contexts need non-null lists for all twelve.
	 */
	public void mergeFrom(AwsDiscoveryContext context) {
		getRegions().addAll(context.getRegions());
		getEc2Instances().addAll(context.getEc2Instances());
		getVolumes().addAll(context.getVolumes());
		getVpcs().addAll(context.getVpcs());
		getSubnets().addAll(context.getSubnets());
		getAvailabilityZones().addAll(context.getAvailabilityZones());
		getSecurityGroups().addAll(context.getSecurityGroups());
		getNetworkInterfaces().addAll(context.getNetworkInterfaces());
		getKeyPairs().addAll(context.getKeyPairs());
		getReplicaAmis().addAll(context.getReplicaAmis());
		getTags().addAll(context.getTags());
		getBuckets().addAll(context.getBuckets());
	}

	/**
	 * Maps each resource type to the set of ids of that kind. A null list leaves its type out, and
	 * an empty list maps to an empty set. Repeated ids collapse because each set comes from
	 * Collectors.toSet; for example, volumes with ids 7, 7 and 9 give AWS_VOLUME -> {7, 9}.
	 */
	public Map<HasTypeId, Set<Long>> toMap() {
		// LinkedHashMap keeps the insertion order of the puts below, so iteration yields key pairs
		// first and regions last.
		Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
		if (this.keyPairs != null) {
			map.put(TYPE.AWS_KEY_PAIR, keyPairs.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.networkInterfaces != null) {
			map.put(TYPE.AWS_NETWORK_INTERFACE,
					networkInterfaces.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.volumes != null) {
			map.put(TYPE.AWS_VOLUME, volumes.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.ec2Instances != null) {
			map.put(TYPE.AWS_EC2INSTANCE, ec2Instances.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.subnets != null) {
			map.put(TYPE.AWS_SUBNET, subnets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.vpcs != null) {
			map.put(TYPE.AWS_VPC, vpcs.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.availabilityZones != null) {
			map.put(TYPE.AWS_AVAILABILITY_ZONE,
					availabilityZones.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.securityGroups != null) {
			map.put(TYPE.AWS_SECURITY_GROUP, securityGroups.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.replicaAmis != null) {
			map.put(TYPE.AWS_AMI, replicaAmis.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.tags != null) {
			map.put(TYPE.AWS_TAG, tags.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.buckets != null) {
			map.put(TYPE.AWS_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		if (this.regions != null) {
			map.put(TYPE.AWS_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
		}
		return map;
	}
}
