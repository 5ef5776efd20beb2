/*
 * Wraps the EC2 API of one region, with the keys of one discovery item, to run the lifecycle of
 * product instances and their resources. It provisions an instance with its own key pair and
 * security group, starts, stops, resizes and terminates it, edits ingress rules, creates, attaches
 * and removes EBS volumes, and builds a VPC with a public subnet. Every call goes through
 * connect(), which lazily builds one client that the object keeps. Long operations poll the
 * describe calls every 5 seconds until a target state or a timeout is reached. When an instance or
 * volume cannot be removed, it is reported to the volatile object service as created and obsolete
 * at once.
 */
package com.company.product.hypervisors.aws.util;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.hypervisors.aws.util.call.AwsProvisionRequest;
import com.company.product.hypervisors.aws.util.call.AwsProvisionResponse;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AssociateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.AttachInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.AttachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.CreateInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.CreateInternetGatewayResponse;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.CreateRouteRequest;
import software.amazon.awssdk.services.ec2.model.CreateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.CreateRouteTableResponse;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.CreateSubnetRequest;
import software.amazon.awssdk.services.ec2.model.CreateSubnetResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.CreateVolumeRequest;
import software.amazon.awssdk.services.ec2.model.CreateVolumeResponse;
import software.amazon.awssdk.services.ec2.model.CreateVpcRequest;
import software.amazon.awssdk.services.ec2.model.CreateVpcResponse;
import software.amazon.awssdk.services.ec2.model.DeleteInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.DeleteKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.DeleteRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSubnetRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVpcRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DetachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.EbsInstanceBlockDeviceSpecification;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceAttributeName;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMappingSpecification;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterfaceSpecification;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.ModifyInstanceAttributeRequest;
import software.amazon.awssdk.services.ec2.model.ModifySubnetAttributeRequest;
import software.amazon.awssdk.services.ec2.model.Placement;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RevokeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.Route;
import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.ec2.model.VolumeAttachment;
import software.amazon.awssdk.services.ec2.model.VolumeAttachmentState;
import software.amazon.awssdk.services.ec2.model.VolumeState;

/**
 * Credentials and region are fixed at construction; only the client is built later, on first use.
 */
public class AwsEc2Cloud {
	
	private Alerter alerter;
	
	/**
	 * Supplies the keys in the constructor and its id for the volatile object info built when
	 * cleanup fails.
	 */
	private final AwsDiscoveryItem di;
	
	/**
	 * Trimmed in the constructor, while the secret key is kept as given.
	 */
	private final String accessKey;
	
	private final String secretAccessKey;
	
	/**
	 * Used both to build the client and to tag volatile object reports; createAwsEc2Cloud fills it
	 * with the region's UUID.
	 */
	private final String regionId;
	
	private BrandingResolver brandingResolver;
	
	private VolatileObjectService volatileObjectService;
	
	/**
	 * Null until connect() first succeeds, then reused by every call on this object.
	 */
	private transient Ec2Client connection;
	
	/**
	 * di and its access key must be non-null, since the key is trimmed here.
	 */
	public AwsEc2Cloud(AwsDiscoveryItem di, String regionId, Alerter alerter, BrandingResolver brandingResolver, VolatileObjectService volatileObjectService) {
		this.di = di;
		this.accessKey = di.getAccessKey().trim();
		this.secretAccessKey = di.getSecretAccessKey();
		this.regionId = regionId;
		this.alerter = alerter;
		this.brandingResolver = brandingResolver;
		this.volatileObjectService = volatileObjectService;
	}
	
	/**
	 * Builds a cloud for an instance's own discovery item and region, reattaching the instance and
	 * then each related entity through the resolver inside readAndReturn before reading it.
	 */
	public static AwsEc2Cloud createAwsEc2Cloud(
			final Ec2Instance ec2Instance, 
			final GenericResolver gr, 
			final Alerter alerter, 
			final BrandingResolver brandingResolver, 
			final VolatileObjectService volatileObjectService
		) throws Exception {
		return (AwsEc2Cloud) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				Ec2Instance localEc2Instance = gr.reattach(ec2Instance);
				AwsDiscoveryItem di = gr.reattach(localEc2Instance.getDiscoveryItem());
				Region region = gr.reattach(localEc2Instance.getRegion());
				// The unchecked cast to T is undone by the cast to AwsEc2Cloud in the enclosing
				// return.
				return (T) new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
			}
		});
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one client; if creation fails the
	 * field stays null, the error is wrapped, and the next call tries again.
	 */
	private synchronized Ec2Client connect() throws AwsClientException {
		try {
			if (connection == null) {
				connection = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);
			}
			return connection;
		} catch (Exception e) {
			throw new AwsClientException("Failed to retrieve the endpoint", e);
		}
	}
	
	/**
	 * Builds one tag for each map entry from the toString of its key and value, keeping only the
	 * first 255 characters of the value; a 300-character value becomes its first 255. Any failure,
	 * including a null value, is wrapped.
	 */
	public void createOrUpdateTags(String resourceId, Map tags) throws AwsClientException {
		try {
			List<Tag> tagsToSet = new ArrayList<Tag>(tags.size());
			for (Object key : tags.keySet()) {
				tagsToSet.add(
					Tag.builder()
					.key(key.toString())
					.value(StringUtils.substring(tags.get(key).toString(), 0, 255))
					.build()
				);
			}

			CreateTagsRequest request = CreateTagsRequest.builder()
				.resources(new String[]{resourceId})
				.tags(tagsToSet).build();
			// All tags go to EC2 in one CreateTags call; EC2 overwrites the value of a key the
			// resource already has, so this both creates and updates.
			connect().createTags(request);
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}
	
	/**
	 * Runs in order: key pair, security group, ingress rules, gateway check, launch, polling until
	 * running, ping, then tags. Each created id is written into the response as soon as it exists,
	 * so the catch block knows what to clean up.
	 */
	public AwsProvisionResponse provision(AwsProvisionRequest request) throws AwsClientException {
		// Declared outside the try so the catch block can read whatever the steps managed to
		// create.
		AwsProvisionResponse response = null;
		
		try {
			alerter.l7info("services.amazon.cloud.about.to.provision", new Object[] {request});
			
			response = new AwsProvisionResponse();
			
			Ec2Client ec2 = connect();

			String keypairName;
			// The instance name prefixes the key pair name only if it encodes as US-ASCII; "web01"
			// gives "web01_" plus a random UUID, while a name with other characters gives the bare
			// UUID.
			if (StandardCharsets.US_ASCII.newEncoder().canEncode(request.getInstanceName())) {
				keypairName = request.getInstanceName().trim() + "_" + UUID.randomUUID().toString();
			} else {
				keypairName = UUID.randomUUID().toString();
			}
			CreateKeyPairRequest createKeyPairRequest = CreateKeyPairRequest.builder().keyName(keypairName).build();
			CreateKeyPairResponse ckpResult = ec2.createKeyPair(createKeyPairRequest);
			response
				.setKeyMaterial(ckpResult.keyMaterial())
				.setKeypairName(keypairName);
			
			// The security group reuses the key pair name, so both are unique to this run.
			String securityGroupName = keypairName;
			String securityGroupId = createSecurityGroup(securityGroupName, request.getVpcId());
			
			response.setSecurityGroupName(securityGroupName);
			// The group id is kept only in a VPC; with no id, later calls address the group by
			// name.
			if (request.getVpcId() != null) {
				response.setSecurityGroupId(securityGroupId);
			}

			String[] ipRanges = request.getInboundFilter().split(";");
			List<Integer[]> openPortRanges = new ArrayList<Integer[]>();
			// Three TCP ranges are opened: the service port as a one-port range, the data port
			// range, and the SSH port as a one-port range.
			openPortRanges.add(new Integer[] {request.getPort(), request.getPort()});
			openPortRanges.add(new Integer[] {request.getDataPortRangeStart(), request.getDataPortRangeEnd()});
			openPortRanges.add(new Integer[] {CommonConstants.DEFAULT_VA_SSH_PORT, CommonConstants.DEFAULT_VA_SSH_PORT});
			// Passes the response's group id, which is null outside a VPC, so the rules then go to
			// the group by name; ICMP is opened too.
			setSecurityGroupRules(securityGroupName, response.getSecurityGroupId(), openPortRanges, ipRanges, true);
			
			// Progress milestones: 30 after security setup, 50 after launch, up to 85 while
			// polling, 90 once available and 100 once tagged.
			request.checkStopped().report(30);

			// Without a subnet no route tables are read and this stays false.
			boolean hasInternetGateway = request.getSubnetId() != null && hasInternetGateway(request.getSubnetId());

			alerter.l7info("services.amazon.cloud.has.gw", new Object[] {RenderingUtils.prettyEmpty(request.getInstanceName()), hasInternetGateway});

			Instance instance;
			try {
				String imageId = request.getImageId();

				String subnetId = request.getSubnetId();
				String availabilityZoneId = request.getAvailabilityZoneId();

				// An interface spec is built only for a subnet; it carries the new group id, gets
				// a public address only when the subnet routes to an internet gateway, and is
				// deleted with the instance.
				InstanceNetworkInterfaceSpecification networkInterfaceSpecification = null;
				if (subnetId != null) {
					networkInterfaceSpecification = InstanceNetworkInterfaceSpecification.builder()
							.subnetId(subnetId)
							.groups(new String[]{securityGroupId})
							.deviceIndex(0)
							.associatePublicIpAddress(hasInternetGateway)
							.deleteOnTermination(true).build();
				}

				// Asks for exactly one instance that uses the new key pair, pinned to an
				// availability zone only when the request names one.
				RunInstancesRequest riRequest = RunInstancesRequest.builder()
					.imageId(imageId)
					.instanceType(request.getInstanceType())
					.disableApiTermination(false)
					.clientToken(null)
					.placement(
						availabilityZoneId == null 
						? null 
						: Placement.builder().availabilityZone(availabilityZoneId).build()
					)
					.minCount(1)
					.maxCount(1)
					.keyName(keypairName).build();
				
				// The group is named at request level only when no subnet is given;
				// otherwise it reaches the instance through the network interface.
				if (subnetId == null) {
					riRequest = riRequest.toBuilder().securityGroups(new String[] {securityGroupName}).build();
				}
				
				if (networkInterfaceSpecification != null) {
					riRequest = riRequest.toBuilder().networkInterfaces(new InstanceNetworkInterfaceSpecification[]{networkInterfaceSpecification}).build();
				}
					
				// Both request-level groups and network interfaces were set conditionally above,
				// so exactly one of them carries the security group.
				RunInstancesResponse runInstancesResult = ec2.runInstances(riRequest);

				// An empty result is turned into an error, and the outer catch then removes the
				// key pair and group.
				if (runInstancesResult.instances().size() == 0) {
					throw new AwsClientException(Lang.get("services.amazon.cloud.no.result"));
				}
				
				instance = runInstancesResult.instances().get(0);
			} catch (AwsServiceException e) {
				if ("Unsupported".equalsIgnoreCase(e.awsErrorDetails().errorCode())) {
					throw new AwsClientException(e);
				} else {
					throw new AwsClientException(e);
				}
			}
			
			String instanceId = instance.instanceId();
			// Stored at once so that any failure during polling, ping or tagging also terminates
			// the instance.
			response.setInstanceId(instanceId);
			
			request.checkStopped().report(50);

			// Polls every 5 seconds; progress rises by 5 from 50 and stops at 85, which it reaches
			// after seven polls.
			long waited = 0;
			int progress = 50;
			// A public address is awaited when there is no subnet or when the subnet routes to an
			// internet gateway; a private subnet needs only the running state.
			boolean waitForPublicIpOrDns = request.getSubnetId() == null || hasInternetGateway;
			boolean available = false;
			boolean terminated = false;
			// Only the first describe gets a second chance: on failure it logs, sleeps 15 seconds
			// and tries once more, and any later failure is thrown.
			boolean retryGettingInstance = true;
			do {
				try {
					instance = getInstance(instanceId);
				} catch (AwsClientException e) {
					if (retryGettingInstance) {
						alerter.error(e);

						Thread.sleep(15000);

						instance = getInstance(instanceId);
					} else {
						throw e;
					}
				}

				retryGettingInstance = false;

				// Pending, stopping and stopped states match no case, so polling simply goes on.
				switch (instance.state().name()) {
				case RUNNING:
					boolean hasPublicIpOrDns =
							!StringUtils.isEmpty(instance.publicDnsName()) || !StringUtils.isEmpty(instance.publicIpAddress());

					// Once running and, where required, addressed, the loop waits a further 60
					// seconds before marking the instance available.
					if (!waitForPublicIpOrDns || hasPublicIpOrDns) {
						alerter.l7info("services.amazon.cloud.instance.running.but.waiting", new Object[] {60L});
						Utils.sleepPeacefully(60000);

						available = true;
					}

					break;
				case SHUTTING_DOWN:
				case TERMINATED:
					terminated = true;
					break;
				}
				
				// The 5-second sleep happens even on the pass that found the instance available or
				// terminated, before the loop breaks.
				Thread.sleep(5000);
				
				waited += 5000;
				// Keeps polling while not available, not terminated and waited is at most 600000;
				// the pass that brings waited to 605000, the 121st, breaks out.
				if (!available && !terminated && waited <= 600000) {
					if (progress < 85) {
						progress += 5;
					}
					request.checkStopped().report(progress);
				} else {
					break;
				}
			} while (true);
			
			// Reached when the instance terminated or polling timed out; the exception leads to
			// cleanup in the catch block.
			if (!available) {
				throw new AwsClientException("The instance is not ready in 900000ms");
			}
			
			request.checkStopped().report(90);
			
			// Takes the first non-empty of public IP, public DNS, private IP and private DNS, so
			// an instance with no public address is reached privately.
			String hostNameOrIp = 
				CommonUtils.firstNonEmpty(
					instance.publicIpAddress(), 
					instance.publicDnsName(), 
					instance.privateIpAddress(), 
					instance.privateDnsName()
				);
			// A failed ping makes the whole provisioning fail, which terminates the instance and
			// removes its key pair and group.
			if (!NetUtils.ping(hostNameOrIp)) {
				throw new AwsClientException(Lang.get("aws.services.transporter.deployment.cannot.ping"));
			}
			
			// The Name tag comes from the instance name; request tags are added after it, so a
			// "Name" among them replaces it.
			Map<String, String> finalTags = CollectionUtils.map("Name", request.getInstanceName());
			if (request.getTags() != null) {
				finalTags.putAll(request.getTags());
			}
			
			createOrUpdateTags(instanceId, finalTags);

			request.checkStopped().report(100);
			
			return response;
		} catch (Exception e) {
			// Cleanup runs only when the response reports created items; ids of steps never
			// reached are still null and are skipped by terminate.
			if (response != null && response.hasItems()) {
				terminateAndCreateVolatileObjectOnFailure(
						response.getInstanceId(), 
						response.getKeypairName(), 
						response.getSecurityGroupName(), 
						response.getSecurityGroupId()
					);
			}
			throw new AwsClientException("Failed to provision the instance", e);
		}
	}
	
	/**
	 * Returns true only when the instance is confirmed gone or no id was given; key pair and group
	 * failures do not change the result. If an instance id was given but termination failed or
	 * threw, the finally block reports the instance to the volatile object service.
	 */
	public boolean terminateAndCreateVolatileObjectOnFailure(
			@N String instanceId,
			@N String keypairName,
			@N String securityGroupName,
			@N String securityGroupId
		) {
		AwsTerminationResult terminationResult = null;
		try {
			try {
				terminationResult = terminate(instanceId, keypairName, securityGroupName, securityGroupId);
				if (!terminationResult.isInstanceTerminated()) {
					return false;
				}
			} catch (Throwable t) {
				alerter.error(t);
				return false;
			}
			
			return true;
		} finally {
			// The finally block runs after the return value is fixed; errors while reporting are
			// only logged, so this method never throws.
			if (instanceId != null && 
					(
							terminationResult == null ||
							!terminationResult.isInstanceTerminated()
					)) {
				try {
					ReportObjectCreatedRequest reportObjectCreatedRequest = constructReportObjectCreatedRequest(AwsConstants.TYPE.AWS_EC2INSTANCE, instanceId);
					volatileObjectService.create(reportObjectCreatedRequest);
				} catch (VolatileObjectServiceException e) {
					alerter.error(e);
				}
			}
		}
	}
	
	/**
	 * Builds an AWS plugin-object report that carries the discovery item id and region and asks
	 * for the object to be marked obsolete at once.
	 */
	private ReportObjectCreatedRequest constructReportObjectCreatedRequest(HasTypeId objectType, String objectId) {
		CommonConstants.HvType hvType = CommonConstants.HvType.AWS;
		String integrationObjectType = AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
		
		VolatileObjectInfo info = new AwsVolatileObjectInfo().setDiId(di.getId()).setRegion(regionId);

        return new ReportObjectCreatedRequest()
        		.setIntegrationObjectType(integrationObjectType)
                .setHvType(hvType).setObjectType(objectType)
                .setObjectIdentifier(objectId)
                .setObjectInfo(info)
                .setObsoleteImmediately(true);
	}
	
	/**
	 * Each argument may be null, and that step is then skipped. The result starts all positive and
	 * each failure clears its own flag, so callers can tell which resource was left behind.
	 */
	public AwsTerminationResult terminate(
			@N String instanceId,
			@N String keypairName,
			@N String securityGroupName,
			@N String securityGroupId
		) throws AwsClientException {
		try {
			AwsTerminationResult result = AwsTerminationResult.allPositive();
			
			Ec2Client ec2 = connect();

			if (instanceId != null) {
				// isTerminated counts a missing instance as terminated, so no terminate call is
				// sent for an id EC2 no longer knows.
				if (!isTerminated(instanceId)) {
					try {
						TerminateInstancesRequest tiRequest = TerminateInstancesRequest.builder().instanceIds(new String[]{instanceId}).build();
						ec2.terminateInstances(tiRequest);
					} catch (Throwable t) {
						alerter.error(t);
						result.setInstanceTerminated(false, Utils.getDescription(t));
					}
					
					// Polls even when the terminate call threw, every 5 seconds up to 900000 ms,
					// which is 180 polls, then records a timeout.
					long waited = 0;
					while (true) {
						if (isTerminated(instanceId)) {
							break;
						}
						
						Thread.sleep(5000);
						waited += 5000;
						
						if (waited >= 900000) {
							result.setInstanceTerminated(false, Lang.get("services.amazon.cloud.delete.instance.timeout"));
							break;
						}
					}
				}
			}

			try {
				// The key pair and the group are removed whatever happened to the instance; each
				// failure is logged and recorded, not thrown.
				if (keypairName != null) {
					DeleteKeyPairRequest dkRequest = DeleteKeyPairRequest.builder().keyName(keypairName).build();
					ec2.deleteKeyPair(dkRequest);
				}
			} catch (Throwable t) {
				alerter.error(t);
				result.setKeypairDeleted(false);
			}
			
			try {
				if (securityGroupName != null) {
					DeleteSecurityGroupRequest dsgRequest = DeleteSecurityGroupRequest.builder().build();

					// The group is deleted by id when one is known, else by name, matching how it
					// was addressed when rules were set.
					if (securityGroupId != null) {
						dsgRequest = dsgRequest.toBuilder().groupId(securityGroupId).build();
					} else {
						dsgRequest = dsgRequest.toBuilder().groupName(securityGroupName).build();
					}

					ec2.deleteSecurityGroup(dsgRequest);
				}
			} catch (Throwable t) {
				alerter.error(t);
				result.setSecurityGroupDeleted(false);
			}
			
			return result;
		} catch (Exception e) {
			throw new AwsClientException("Failed to terminate instance", e);
		}
	}
	
	/**
	 * Missing instances count as not alive; every state other than terminated and shutting down,
	 * stopped included, counts as alive.
	 */
	public boolean isAlive(String instanceId) throws AwsClientException {
		Instance instance = getInstance(instanceId, false);
		return instance != null && !InstanceStateName.TERMINATED.equals(instance.state().name()) && 
				!InstanceStateName.SHUTTING_DOWN.equals(instance.state().name());
	}
	
	/**
	 * A missing instance counts as terminated, which lets cleanup treat an unknown id as already
	 * done.
	 */
	public boolean isTerminated(String instanceId) throws AwsClientException {
		Instance instance = getInstance(instanceId, false);
		return instance == null || InstanceStateName.TERMINATED.equals(instance.state().name());
	}
	
	/**
	 * Builds one TCP permission for each range, each sharing the full CIDR list, plus an ICMP
	 * permission with ports -1 to -1, meaning all types and codes. Ranges [443,443] and
	 * [5000,5010] with two CIDRs give two TCP permissions of two CIDRs each, and all are sent in
	 * one authorize call.
	 */
	public void setSecurityGroupRules(String securityGroupName, @N String securityGroupId, List<Integer[]> openPortRanges, String[] ipRanges, boolean enableIcmpTraffic) throws AwsClientException {
		try {
			List<IpPermission> ipPermissions = new ArrayList<IpPermission>(openPortRanges.size());

			Collection<IpRange> ipv4Ranges = new ArrayList<IpRange>();
			for (String ipRange : ipRanges) {
				ipv4Ranges.add(IpRange.builder().cidrIp(ipRange).build());
			}

			for (Integer[] portRange : openPortRanges) {
				ipPermissions.add(
				    IpPermission.builder()
				    .ipProtocol("tcp")
				    .ipRanges(ipv4Ranges).fromPort(portRange[0]).toPort(portRange[1]).build());
			}
			if (enableIcmpTraffic) {
				ipPermissions.add(
					IpPermission.builder()
					.ipProtocol("icmp")
					.ipRanges(ipv4Ranges).fromPort(-1).toPort(-1).build());
			}

			AuthorizeSecurityGroupIngressRequest authorizeSecurityGroupIngressRequest = AuthorizeSecurityGroupIngressRequest.builder().ipPermissions(ipPermissions).build();

			if (securityGroupId != null) {
				authorizeSecurityGroupIngressRequest = authorizeSecurityGroupIngressRequest.toBuilder().groupId(securityGroupId).build();
			} else {
				authorizeSecurityGroupIngressRequest = authorizeSecurityGroupIngressRequest.toBuilder().groupName(securityGroupName).build(); 
			}

		    connect().authorizeSecurityGroupIngress(authorizeSecurityGroupIngressRequest);
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}

	/**
	 * Reads the group's current permissions and revokes those chosen: ICMP ones when the flag is
	 * set, and TCP ones whose whole port range lies inside a given range. An existing 5000-5010 is
	 * revoked by [5000,6000], while 22-22 survives [20,21]. The group must exist, and nothing is
	 * sent when nothing matches.
	 */
	public void removeSecurityGroupRules(String securityGroupName, @N String securityGroupId, List<Integer[]> removePortRanges, boolean enableIcmpTraffic) throws AwsClientException {
		try {
			SecurityGroup sg = getSecurityGroup(securityGroupName, securityGroupId);

			List<IpPermission> permissionsToRemove = new ArrayList<IpPermission>(removePortRanges.size()); 
			for (IpPermission ipPermission : sg.ipPermissions()) {
				if (enableIcmpTraffic && ipPermission.ipProtocol().equals("icmp")) {
					permissionsToRemove.add(ipPermission);
				} else if (ipPermission.ipProtocol().equals("tcp")) {
					for (Integer[] portRange : removePortRanges) {
						if (ipPermission.fromPort() >= portRange[0] && ipPermission.toPort() <= portRange[1]) {
							permissionsToRemove.add(ipPermission);
						}
					}
				}
			}

			if (permissionsToRemove.size() > 0) {
				RevokeSecurityGroupIngressRequest rsgiRequest = RevokeSecurityGroupIngressRequest.builder()
						.ipPermissions(permissionsToRemove)
						.build();

				if (securityGroupId != null) {
					rsgiRequest = rsgiRequest.toBuilder().groupId(securityGroupId).build();
				} else {
					rsgiRequest = rsgiRequest.toBuilder().groupName(securityGroupName).build();
				}

				connect().revokeSecurityGroupIngress(rsgiRequest);
			}
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}
	
	/**
	 * Throws when no group matches the id, or the name when no id is given.
	 */
	public List<IpPermission> getIpPermissions(String securityGroupName, @N String securityGroupId) throws AwsClientException {
		return getSecurityGroup(securityGroupName, securityGroupId).ipPermissions();
	}
	
	/**
	 * Stops a running instance, then changes its type and starts it only if it is now stopped;
	 * otherwise, for example while pending or after a stop timeout, it returns false. If the
	 * change fails with a configuration-not-supported cause, the old type is put back, which also
	 * restarts the instance, and the error is rethrown.
	 */
	public boolean changeInstanceType(String instanceId, String newInstanceType, boolean waitForPublicIpOrDns) throws AwsClientException {
		if (isRunning(instanceId)) {
			stop(instanceId);
		}
		
		if (isStopped(instanceId)) {
			Instance instance = getInstance(instanceId);
			// Read before the change so the old type can be restored.
			String currentInstanceType = instance.instanceTypeAsString();
			
			try {
				return doChangeInstanceType(instanceId, newInstanceType, waitForPublicIpOrDns);
			} catch (AwsClientException t) {
				if (AwsUtils.isConfigurationNotSupportedException(t.getCause())) {
					doChangeInstanceType(instanceId, currentInstanceType, waitForPublicIpOrDns);
				}
				throw t;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Sets the new type and starts the instance. Only an AwsClientException is caught, which here
	 * comes from connect or start; if its cause reports that EBS optimization is not supported,
	 * optimization is turned off and the start is tried again.
	 */
	private boolean doChangeInstanceType(String instanceId, String newInstanceType, boolean waitForPublicIpOrDns) throws AwsClientException {
		try {
			ModifyInstanceAttributeRequest modifyInstanceAttributeRequest = 
					ModifyInstanceAttributeRequest.builder()
					.instanceId(instanceId)
					.attribute(InstanceAttributeName.INSTANCE_TYPE)
					.value(newInstanceType)
					.build();
			
		    connect().modifyInstanceAttribute(modifyInstanceAttributeRequest);

		    return start(instanceId, waitForPublicIpOrDns);
		} catch (AwsClientException t) {
			if (AwsUtils.isEbsOptimizedNotSupportedException(t.getCause())) {
				ModifyInstanceAttributeRequest modifyInstanceAttributeRequest = 
						ModifyInstanceAttributeRequest.builder()
						.instanceId(instanceId)
						.ebsOptimized(AttributeBooleanValue.builder().value(false).build())
						.build();
				
			    connect().modifyInstanceAttribute(modifyInstanceAttributeRequest);

				return start(instanceId, waitForPublicIpOrDns);
			} else {
				throw t;
			}
		}
	}
	
	/**
	 * Does nothing and returns false unless the instance is stopped; a missing instance throws.
	 */
	public boolean checkAndStartIfNeeded(String instanceId, boolean waitForPublicIpOrDns) throws AwsClientException {
		return isStopped(instanceId) && start(instanceId, waitForPublicIpOrDns);
	}
	
	/**
	 * Throws when the instance does not exist, as does isStopped.
	 */
	public boolean isRunning(String instanceId) throws AwsClientException {
		Instance instance = getInstance(instanceId);
		return InstanceStateName.RUNNING.equals(instance.state().name());
	}
	
	public boolean isStopped(String instanceId) throws AwsClientException {
		Instance instance = getInstance(instanceId);
		return InstanceStateName.STOPPED.equals(instance.state().name());
	}
	
	private boolean start(String instanceId, boolean waitForPublicIpOrDns) throws AwsClientException {
		return start(instanceId, waitForPublicIpOrDns, false, null);
	}
	
	/**
	 * Polls every 5 seconds while waited is at most 600000 and sends the start request once, on
	 * the first stopped state seen. With initiateOnly it returns right after sending. A running
	 * instance, addressed if required, returns true after a 60-second wait. A stopping instance is
	 * polled until stopped and then started. It returns false on termination, on a stop request
	 * from the listener, or on timeout.
	 */
	public boolean start(String instanceId, boolean waitForPublicIpOrDns, boolean initiateOnly, @N ProgressListener progressListener) throws AwsClientException {
		try {
			alerter.l7info("services.amazon.cloud.start.start");
			
			long waited = 0;
			boolean startSent = false;
			int progress = 0;

			do {
                Instance instance = getInstance(instanceId);

                switch (instance.state().name()) {
                    case RUNNING:
                        boolean hasPublicIpOrDns =
                                !StringUtils.isEmpty(instance.publicDnsName()) || !StringUtils.isEmpty(instance.publicIpAddress());

                        if (!waitForPublicIpOrDns || hasPublicIpOrDns) {
                            alerter.l7info("services.amazon.cloud.instance.running.but.waiting", new Object[] {60L});
                            Utils.sleepPeacefully(60000);
                            return true;
                        }

                        break;
                    case SHUTTING_DOWN:
                    case TERMINATED:
                        return false;
                    case STOPPED:
                        if (!startSent) {
                            List<String> instances = new ArrayList<>();
                            instances.add(instanceId);
                            StartInstancesRequest siRequest = StartInstancesRequest.builder().instanceIds(instances).build();
                            connect().startInstances(siRequest);
                            startSent = true;

                            alerter.l7info("services.amazon.cloud.discovery.instance.start.sent");

                            if (initiateOnly) {
                                return true;
                            }
                        }

                        break;
                }

                if (progressListener != null && progressListener.isStopped()) return false;
                if (progressListener != null) {
                    // Progress rises 5, 10 and so on to 95, then stays at 95, since 90 still
                    // passes the check; high-precision listeners get it times 100, so 95 becomes
                    // 9500.
                    if (progress <= 90) {
                        progress += 5;
                    }
                    if (progressListener.isHighPrecision()) {
                        progressListener.report(progress * 100);
                    } else {
                        progressListener.report(progress);
                    }
                }

                Thread.sleep(5000);
                waited += 5000;
            } while (waited <= 600000);

            return false;
		} catch (Exception e) {
			throw new AwsClientException(e);
		}
	}
	
	public boolean stop(String instanceId) throws AwsClientException {
		return stop(instanceId, false, null);
	}
	
	/**
	 * Mirrors start: the stop request is sent once, on the first running state seen; a pending
	 * instance is polled until it runs and is then stopped. It returns true once stopped, or right
	 * after sending when initiateOnly is set, and false on termination, a listener stop or after
	 * about 600 seconds.
	 */
	public boolean stop(String instanceId, boolean initiateOnly, @N ProgressListener progressListener) throws AwsClientException {
		try {
			alerter.l7info("services.amazon.cloud.stop.start");
			
			long waited = 0;
			boolean stopSent = false;
			int progress = 0;
			do {
				Instance instance = getInstance(instanceId);
				
				switch (instance.state().name()) {
					case RUNNING:
						if (!stopSent) {
							List<String> instances = new ArrayList<String>();
							instances.add(instanceId);
							
							StopInstancesRequest siRequest = StopInstancesRequest.builder().instanceIds(instances).build();
						    connect().stopInstances(siRequest);
						    stopSent = true;

						    if (initiateOnly) {
						    	return true;
						    }
						}
						break;
					case SHUTTING_DOWN:
					case TERMINATED:
						return false;
					case STOPPED:
						return true;
				}
				
				if (progressListener != null && progressListener.isStopped()) return false;
				if (progressListener != null) {
					if (progress <= 90) {
						progress += 5;
					}
					if (progressListener.isHighPrecision()) {
						progressListener.report(progress * 100);
					} else {
						progressListener.report(progress);
					}
				}
				
				Thread.sleep(5000);
				waited += 5000;
			} while (waited <= 600000);
			
			return false;
		} catch (Exception e) {
			throw new AwsClientException(e);
		}
	}
	
	/**
	 * A size of zero or less becomes 1. If the attach fails, the new volume is force-removed, or
	 * reported as volatile when that fails, and the attach error is rethrown.
	 */
	public String createAndAttach(
			String instanceId, // existing instance
			String volumeName, 
			String deviceName, 
			long volumeSize,
			String volumeType
		) throws AwsClientException {
		String volumeId = createVolume(instanceId, volumeName, volumeSize <= 0 ? 1 : volumeSize, volumeType);
		try {
			attachVolume(volumeId, instanceId, deviceName);
			return volumeId;
		} catch (Throwable t) {
			removeVolumeAndCreateVolatileObjectOnFailure(volumeId, true);
			throw new AwsClientException(t.getMessage(), t);
		}
	}

	/**
	 * Finds volumes through an attachment.instance-id filter, so only volumes attached to this
	 * instance are returned.
	 */
	public List<Volume> getAttachedVolumes(String instanceId) throws AwsClientException {
		try {
			DescribeVolumesRequest dvRequest = DescribeVolumesRequest.builder()
					.filters(new Filter[] { Filter.builder().name("attachment.instance-id").values(new String[]{instanceId}).build() }).build();
			DescribeVolumesResponse dvResult = connect().describeVolumes(dvRequest);
			return dvResult.volumes();
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}
	
	/**
	 * Force-removes each volume; failures are reported to the volatile object service and logged,
	 * never thrown, so every volume in the list is tried.
	 */
	public void cleanupVolumes(List<Volume> volumeList) {
		for (Volume volume : volumeList) {
			removeVolumeAndCreateVolatileObjectOnFailure(volume.volumeId(), true);
		}
	}

	/**
	 * Same as cleanupVolumes but takes volume ids.
	 */
	public void cleanupVolumes2(List<String> volumeList) {
		for (String volumeId : volumeList) {
			removeVolumeAndCreateVolatileObjectOnFailure(volumeId, true);
		}
	}
	
	// we do not check if volume was left after creation failure
	private String createVolume(
			String instanceId, // existing instance
			String volumeName, 
			long volumeSize,
			String volumeType
		) throws AwsClientException {
		// The volume is created in the instance's availability zone, because EBS volumes attach
		// only within one zone. The id is returned even when the volume did not become available
		// within 10 minutes; that outcome is only logged.
		try {
			alerter.l7info("services.amazon.cloud.volume.create.start", new Object[] {volumeName, instanceId, RenderingUtils.prettyGBytes(volumeSize)});
			
			Instance instance = getInstance(instanceId);
			if (instance == null) {
				throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.instance", instanceId));
			}
			
			String zone = instance.placement().availabilityZone();
			
			// The size is cast to int for the request, and EC2 reads it as GiB.
			CreateVolumeRequest cvr = CreateVolumeRequest.builder().size((int)volumeSize).availabilityZone(zone).volumeType(volumeType).build();
			CreateVolumeResponse result = connect().createVolume(cvr);
			
			String volumeId = result != null ? result.volumeId() : null;
			
			boolean wasAvailable = false;
			if (volumeId != null) {
				createOrUpdateTags(volumeId, CollectionUtils.map("Name", volumeName));
			
				// 10 * 60 * 1000 is 600000 ms, so up to 120 polls of 5 seconds.
				wasAvailable = waitForVolumeStateChange(volumeId, VolumeState.AVAILABLE, 10 * 60 * 1000);
			}
			
			if (volumeId != null && wasAvailable) {
				alerter.l7info("services.amazon.cloud.volume.create.done", new Object[] {volumeName});
			} else {
				alerter.l7info("services.amazon.cloud.volume.create.failed", new Object[] {volumeName});
			}
			
			return volumeId;
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}

	/**
	 * Tries the attach up to three times, waiting up to six minutes each time for the attached
	 * state; before each retry it force-detaches the volume and waits 10 seconds. Afterwards it
	 * marks the volume for deletion on instance termination, and a failure there is only logged.
	 */
	private void attachVolume(String volumeId, String instanceId, String device) throws AwsClientException {
		try {
			alerter.l7info("services.amazon.cloud.volume.attach.start", new Object[] {volumeId, device, instanceId});
			
			boolean wasAttached = false;

			for (int i = 0; i < 3; i++) {
				if (i > 0) {
					alerter.l7warn("services.amazon.cloud.volume.attach.timeout", new Object[] {volumeId, device, instanceId});
					
					detachVolume(volumeId, true);

					Thread.sleep(10000);

					alerter.l7warn("services.amazon.cloud.volume.attach.retry", new Object[] {volumeId, device, instanceId});
				}

				AttachVolumeRequest avr = AttachVolumeRequest.builder().volumeId(volumeId).instanceId(instanceId).device(device).build();
				connect().attachVolume(avr);

				wasAttached = waitForVolumeAttachmentStateChange(volumeId, null, VolumeAttachmentState.ATTACHED, 6 * 60000);
				if (wasAttached) {
					break;
				}
			}
			
			if (!wasAttached) {
				throw new AwsClientException(Lang.get("services.amazon.cloud.volume.attach.failed", new Object[] {volumeId, device}));
			}
			
			// The block device mapping sets deleteOnTermination for this device, so the volume
			// goes away with the instance.
			ModifyInstanceAttributeRequest miar = ModifyInstanceAttributeRequest.builder().instanceId(instanceId).attribute("blockDeviceMapping").blockDeviceMappings(new InstanceBlockDeviceMappingSpecification[] {
					InstanceBlockDeviceMappingSpecification.builder().deviceName(device).ebs(EbsInstanceBlockDeviceSpecification.builder().volumeId(volumeId).deleteOnTermination(true).build()).build()
			}).value("true").build();
			
			try {
				connect().modifyInstanceAttribute(miar);
			} catch (Throwable t) {
				alerter.error(t);
			}
			
			alerter.l7info("services.amazon.cloud.volume.attach.done", new Object[] {volumeId});
		} catch (AwsClientException e) {
			throw e;
		} catch (Throwable t) {
			String compareText = Lang.get("event.br.ec2.reason.attachment.point.used.text", device);
            if ((t instanceof Ec2Exception) && t.getMessage().contains(compareText)) {
                throw new AwsClientException(Lang.get("event.br.ec2.reason.attachment.point.used.replacement.text", device), t);
            }
            throw new AwsClientException(t);
		}
	}
	
	/**
	 * Detaches first only when the volume is in use; errors while checking or detaching are logged
	 * and deletion is still attempted. A volume that no longer exists skips the detach, and the
	 * delete error is wrapped.
	 */
	public void removeVolume(String volumeId, boolean force) throws AwsClientException {
		try {
			try {
				Volume volume = getVolume(volumeId, false);
				if (volume != null && VolumeState.IN_USE.equals(volume.state())) {
					detachVolume(volumeId, force);
				}
			} catch (Throwable t) {
				alerter.error(t);
			}
			
			DeleteVolumeRequest deleteVolumeRequest = DeleteVolumeRequest.builder().volumeId(volumeId).build();
			connect().deleteVolume(deleteVolumeRequest);
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}
	
	/**
	 * Never throws: if removal fails the volume is reported to the volatile object service and a
	 * warning is logged.
	 */
	public void removeVolumeAndCreateVolatileObjectOnFailure(String volumeId, boolean force) {
		try {
			removeVolume(volumeId, force);
		} catch (AwsClientException t) {
			try {
				ReportObjectCreatedRequest reportObjectCreatedRequest = constructReportObjectCreatedRequest(AwsConstants.TYPE.AWS_VOLUME, volumeId);
				volatileObjectService.create(reportObjectCreatedRequest);
			} catch (VolatileObjectServiceException e) {
				alerter.error(e);
			}
			
            alerter.l7warn("services.amazon.cloud.delete.volume.fail", volumeId, Utils.getDescription(t));
		}
	}
	
	/**
	 * Returns whether the volume reached the detached state within 10 minutes, which is 120 polls;
	 * force is passed straight to EC2.
	 */
	private boolean detachVolume(String volumeId, boolean force) throws AwsClientException {
		try {
			DetachVolumeRequest dvRequest = DetachVolumeRequest.builder().volumeId(volumeId).force(force).build();
			
			connect().detachVolume(dvRequest);
			return waitForVolumeAttachmentStateChange(volumeId, null, VolumeAttachmentState.DETACHED, 10 * 60000);
		} catch (Throwable t) {
			throw new AwsClientException(t);
		}
	}
	
	/**
	 * Polls every 5 seconds. With exactly one attachment it first checks that its state is in
	 * sourceState, when one is given, and then returns true once the state equals the target. With
	 * zero or several attachments and no sourceState, a detached target counts as reached, since
	 * no attachment means detached, and any other target keeps waiting. It returns false after
	 * timeout, 360000 ms being 72 polls.
	 */
	private boolean waitForVolumeAttachmentStateChange(String volumeId, @N Set<VolumeAttachmentState> sourceState, VolumeAttachmentState targetState, long timeout) throws AwsClientException, InterruptedException {
		long waited = 0;
		boolean sourceStateChecked = sourceState == null;
		while (true) {
			Volume volume = getVolume(volumeId);
			if (volume != null) {
				List<VolumeAttachment> attachments = volume.attachments();
				if (attachments != null && attachments.size() == 1)  {
					alerter.l7info("services.amazon.cloud.volume.info2", new Object[] {volumeId, attachments.get(0).stateAsString()});
					if (!sourceStateChecked) {
						if (sourceState.contains(attachments.get(0).state())) {
							sourceStateChecked = true;
						} else {
							return false;
						}
					}
					
					if (targetState.equals(attachments.get(0).state())) {
						return true;
					}
				} else if (sourceState == null) {
					if (VolumeAttachmentState.DETACHED.equals(targetState)) {
						return true;
					}
					
					alerter.l7info("services.amazon.cloud.volume.attach.wait", new Object[] {volumeId});
				} else {
					return false;
				}
			} else if (sourceState == null) {
				alerter.l7error("services.amazon.cloud.volume.not.found2", new Object[] {volumeId});
			} else {
				return false;
			}
			
			Thread.sleep(5000);
			waited += 5000;
			if (waited >= timeout) {
				return false;
			}
		}
	}
	
	/**
	 * Polls every 5 seconds until the volume's state equals the target; it returns false once
	 * waited reaches the timeout.
	 */
	private boolean waitForVolumeStateChange(String volumeId, VolumeState targetState, long timeout) throws AwsClientException, InterruptedException {
		long waited = 0;
		while (true) {
			Volume volume = getVolume(volumeId);
			if (volume == null) {
				alerter.l7error("services.amazon.cloud.volume.not.found", new Object[] {volumeId});
				return true;
			}
			
			alerter.l7info("services.amazon.cloud.volume.info", new Object[] {volumeId, volume.stateAsString()});
			if (targetState.equals(volume.state())) {
				return true;
			}
			
			Thread.sleep(5000);
			waited += 5000;
			if (waited >= timeout) {
				return false;
			}
		}
	}
	
	/**
	 * Describes one instance id and takes the first instance of the first reservation. A not-found
	 * service error is treated as no instance, and mustExist then decides between throwing and
	 * returning null.
	 */
	private Instance getInstance(String instanceId, boolean mustExist) throws AwsClientException {
		Instance instance = null;
		try {
			DescribeInstancesRequest request = DescribeInstancesRequest.builder().instanceIds(new String[]{instanceId}).build();
			DescribeInstancesResponse result = connect().describeInstances(request);
	
			List<Reservation> reservations = result.reservations();
			if (!reservations.isEmpty()) {
				List<Instance> instances = reservations.get(0).instances();
				if (!instances.isEmpty()) {
					instance = instances.get(0);
				}
			}
		} catch (AwsServiceException ex) {
			if (!AwsUtils.isInstanceNotFoundException(ex)) {
				throw new AwsClientException(ex);
			}
		}

		if (instance == null && mustExist) {
			throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.instance", instanceId));
		}
		
		return instance;
	}
	
	/**
	 * Throws when the instance does not exist; use the private two-argument form to get null
	 * instead.
	 */
	public Instance getInstance(String instanceId) throws AwsClientException {
		return getInstance(instanceId, true);
	}
	
	/**
	 * A volume counts as found only when the describe returns exactly one; a not-found error
	 * counts as absent.
	 */
	private Volume getVolume(String volumeId, boolean mustExist) throws AwsClientException {
		Volume volume = null;
		try {
			DescribeVolumesRequest dvr = DescribeVolumesRequest.builder().volumeIds(new String[]{volumeId}).build();
			DescribeVolumesResponse dvResult = connect().describeVolumes(dvr);
			if (dvResult.volumes() != null && dvResult.volumes().size() == 1) {
				volume = dvResult.volumes().get(0);
			}
		} catch (AwsServiceException ex) {
			if (!AwsUtils.isVolumeNotFoundException(ex)) {
				throw new AwsClientException(ex);
			}
		}
		
		if (volume == null && mustExist) {
			throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.volume", volumeId));
		}
		
		return volume;
	}
	
	private Volume getVolume(String volumeId) throws AwsClientException {
		return getVolume(volumeId, true);
	}
	
	/**
	 * Looks up by id when one is given, else by name, and takes the first match; a not-found error
	 * counts as absent.
	 */
	private SecurityGroup getSecurityGroup(String securityGroupName, @N String securityGroupId, boolean mustExist) throws AwsClientException {
		SecurityGroup securityGroup = null;
		try {
			DescribeSecurityGroupsRequest dsgRequest = DescribeSecurityGroupsRequest.builder().build();
			
			if (securityGroupId != null) {
				dsgRequest = dsgRequest.toBuilder().groupIds(new String[]{securityGroupId}).build();
			} else {
				dsgRequest = dsgRequest.toBuilder().groupNames(new String[]{securityGroupName}).build();
			}
			
			DescribeSecurityGroupsResponse dsgResult = connect().describeSecurityGroups(dsgRequest);
			
			if (!dsgResult.securityGroups().isEmpty()) {
				securityGroup = dsgResult.securityGroups().get(0);
			}
		} catch (AwsServiceException ex) {
			if (!AwsUtils.isSecurityGroupNotFoundException(ex)) {
				throw new AwsClientException(ex);
			}
		}
		
		if (securityGroup == null && mustExist) {
			throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.security.group", securityGroupId));
		}
		
		return securityGroup;
	}
	
	private SecurityGroup getSecurityGroup(String securityGroupName, @N String securityGroupId) throws AwsClientException {
		return getSecurityGroup(securityGroupName, securityGroupId, true);
	}
	
	/**
	 * The description is localized with the application company, with every non-ASCII character
	 * removed. A null vpcId leaves the VPC unset, and the new group's id is returned.
	 */
	private String createSecurityGroup(String groupName, @N String vpcId) throws AwsClientException {
		String description = Lang.get("services.amazon.cloud.security.group.description", BrandingResolver.getApplicationCompany());

		CreateSecurityGroupRequest createSecurityGroupRequest = 
				CreateSecurityGroupRequest.builder()
				.groupName(groupName)
				.vpcId(vpcId)
				.description(CommonUtils.replaceNonAsciiCharacters(description, ""))
				.build();
		CreateSecurityGroupResponse csgResult = connect().createSecurityGroup(createSecurityGroupRequest);
		
		return csgResult.groupId();
	}
	
	/**
	 * Reads only the route tables whose associations name this subnet, and answers true as soon as
	 * any route's gateway id starts with "igw-". Service errors reach the caller unwrapped.
	 */
	public boolean hasInternetGateway(String subnetId) throws AwsClientException {
		DescribeRouteTablesResponse describeRouteTablesResult = connect().describeRouteTables(
				DescribeRouteTablesRequest.builder().filters(
                        Filter.builder().name("association.subnet-id").values(new String[] {subnetId}).build()
				).build()
		);

		boolean hasInternetGateway = false;
		for (RouteTable routeTable : describeRouteTablesResult.routeTables()) {
			for (Route route : routeTable.routes()) {
				String gateWayId = route.gatewayId();

				if (gateWayId != null && gateWayId.startsWith("igw-")) {
					hasInternetGateway = true;
					break;
				}
			}

			if (hasInternetGateway) {
				break;
			}
		}

		return hasInternetGateway;
	}

	/**
	 * A not-found error means false; any other service error is rethrown unwrapped.
	 */
	public boolean subnetExists(String subnetId) throws AwsClientException {
		try {
			DescribeSubnetsResponse describeSubnetsResult = connect().describeSubnets(
					DescribeSubnetsRequest.builder().subnetIds(new String[] {subnetId}).build()
			);

			return !describeSubnetsResult.subnets().isEmpty();
		} catch (AwsServiceException ex) {
			if (AwsUtils.isSubnetNotFoundException(ex)) {
				return false;
			} else {
				throw ex;
			}
		}
	}
	
	/**
	 * Creates a VPC, an attached internet gateway, a route table with a default route through it,
	 * and a subnet that assigns public IPs and uses that table, tagging each step. It returns the
	 * VPC and subnet ids. connect() runs outside the try, so a connection failure leaves nothing
	 * to clean up.
	 */
	public Pair<String, String> createProductNetwork() throws AwsClientException {
		String vpcId = null;
		String igwId = null;
		String routeTableId = null;
		String subnetId = null;

		Ec2Client ec2 = connect();

		try {
			// One tag map is reused: the marker tag stays and "Name" is overwritten before each
			// resource is tagged.
			Map<String, String> tags = new HashMap<String, String>();
			tags.put(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG, Boolean.TRUE.toString());

			String applicationCompany = BrandingResolver.getApplicationCompany();

			CreateVpcRequest createVpcRequest = CreateVpcRequest.builder().cidrBlock(AwsTransporterDeploymentConstants.PRODUCT_VPC_CIDR_BLOCK).build();
			CreateVpcResponse createVpcResult = ec2.createVpc(createVpcRequest);
			vpcId = createVpcResult.vpc().vpcId();
			tags.put("Name", Lang.get("services.amazon.cloud.product.vpc.name", applicationCompany));
			createOrUpdateTags(vpcId, tags);

			CreateInternetGatewayResponse createInternetGatewayResult = ec2.createInternetGateway(CreateInternetGatewayRequest.builder().build());
			igwId = createInternetGatewayResult.internetGateway().internetGatewayId();
			tags.put("Name", Lang.get("services.amazon.cloud.product.internet.gateway.name", applicationCompany));
			createOrUpdateTags(igwId, tags);

			AttachInternetGatewayRequest attachInternetGatewayRequest = AttachInternetGatewayRequest.builder().vpcId(vpcId).internetGatewayId(igwId).build();
			ec2.attachInternetGateway(attachInternetGatewayRequest);

			CreateRouteTableRequest createRouteTableRequest = CreateRouteTableRequest.builder().vpcId(vpcId).build();
			CreateRouteTableResponse createRouteTableResult = ec2.createRouteTable(createRouteTableRequest);
			routeTableId = createRouteTableResult.routeTable().routeTableId();
			tags.put("Name", Lang.get("services.amazon.cloud.product.route.table.name", applicationCompany));
			createOrUpdateTags(routeTableId, tags);

			CreateRouteRequest createRouteRequest = 
					CreateRouteRequest.builder().destinationCidrBlock("0.0.0.0/0")
					.routeTableId(routeTableId).gatewayId(igwId).build();
			ec2.createRoute(createRouteRequest);

			// The subnet takes the same CIDR block as the VPC, so it spans the whole VPC.
			CreateSubnetRequest createSubnetRequest = CreateSubnetRequest.builder().vpcId(vpcId).cidrBlock(AwsTransporterDeploymentConstants.PRODUCT_VPC_CIDR_BLOCK).build();
			CreateSubnetResponse createSubnetResult = ec2.createSubnet(createSubnetRequest);
			subnetId = createSubnetResult.subnet().subnetId();

			// Instances launched in this subnet get a public IP without asking for one.
			ModifySubnetAttributeRequest modifySubnetAttributeRequest = 
					ModifySubnetAttributeRequest.builder().subnetId(subnetId).mapPublicIpOnLaunch(AttributeBooleanValue.builder().value(true).build()).build();
			ec2.modifySubnetAttribute(modifySubnetAttributeRequest);
			
			tags.put("Name", Lang.get("services.amazon.cloud.product.subnet.name", applicationCompany));
			createOrUpdateTags(subnetId, tags);

			AssociateRouteTableRequest associateRouteTableRequest = AssociateRouteTableRequest.builder().routeTableId(routeTableId).subnetId(subnetId).build();
			ec2.associateRouteTable(associateRouteTableRequest);

			return new ImmutablePair<String, String>(vpcId, subnetId);
		} catch (Throwable t) {
			// Deletes in reverse order of creation, skipping ids never set. All deletes share one
			// try, so the first failing delete skips the rest; it is logged and the original error
			// is rethrown wrapped.
			try {
				if (subnetId != null) {
					ec2.deleteSubnet(DeleteSubnetRequest.builder().subnetId(subnetId).build());
				}

				if (routeTableId != null) {
					ec2.deleteRouteTable(DeleteRouteTableRequest.builder().routeTableId(routeTableId).build());
				}

				if (igwId != null) {
					ec2.deleteInternetGateway(DeleteInternetGatewayRequest.builder().internetGatewayId(igwId).build());
				}

				if (vpcId != null) {
					ec2.deleteVpc(DeleteVpcRequest.builder().vpcId(vpcId).build());
				}
			} catch (Throwable t1) {
				alerter.error(t1);
			}

			throw new AwsClientException(t);
		}
	}
}
