/*
 * Refreshes one AWS discovery item against what AWS reports now. run takes an exclusive refresh
 * lock and handles errors that escape, while doRefresh discovers each configured region into a
 * fresh context. For an item still pending creation, doRefresh saves that context whole; otherwise
 * it rebuilds the stored state, compares the two, and applies the resulting update, insert and
 * delete sets in a fixed order. Transporter address updates, VM-updated events and the final OK
 * state follow, each after the data writes. Failures inside doRefresh are reported through
 * handleFailure and leave the item INACCESSIBLE without reaching run's catch block.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.event.AwsCredentialsIncorrectAlarm;
import com.company.product.hypervisors.aws.discovery.core.event.AwsInsufficientPermissionsAlarm;
import com.company.product.hypervisors.aws.discovery.core.event.AwsInternetConnectionAlarm;
import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AmiServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDuplicateAccountException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.KeyPairServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.NetworkInterfaceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.VolumeServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.VpcServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean under an explicit name; every field below is an injected collaborator, and the
 * per-resource services are read only by createInitialContext.
 */
@Component("AwsRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Autowired
	private AwsDiscoveryItemService awsDiscoveryItemService;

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
	private IctService ictService;

	@Autowired
	private TagService tagService;

	@Autowired
	private AmazonS3Service amazonS3Service;

	/**
	 * Receives the removal map in deleteData before anything is deleted; the map is logged before
	 * and after this call, and whatever it holds afterwards is what gets removed.
	 */
	@Autowired
	@Qualifier("AwsFilterRemoveListOperation")
	private FilterRemoveListOperation filterRemoveListOperation;

	/**
	 * Used only by handleFailure, to clear the contents of an item whose first discovery failed.
	 */
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	/**
	 * Supplies the two thread counts passed to DiscoveryUtils.discover.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private TransporterService transporterService;

	/**
	 * Builds the inventory nodes that deleteData reads the vids of removed EC2 instances from.
	 */
	@Autowired
    protected InventoryNodeService inventoryNodeService;

	/**
	 * Lock handling lives here, refresh work in doRefresh; the finally block calls unlock even
	 * when lock is still null because locking itself failed.
	 */
	public void run(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
		LockResult lock = null;

		final AwsDiscoveryItem di = request.getDiscoveryItem();
		// Both flags are read from the request's item before locking and refreshing, so the alert
		// title reflects the item as it was submitted.
		boolean hasChanges = (di.getStateInfo().getChangeStatus().hasChanges());
		boolean isNew = (di.getStateInfo().getChangeStatus().createIsPending());

		try {
			lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
			doRefresh(di, request.getPreferredErrorTarget());
		} catch (final Throwable t) {

			// A lock failure on a request that allows skipping is dropped silently: no alert, no
			// state change and no exception, though the finally block still runs.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail())
				return;

			try {
				// Generic error event built from the description of whatever was thrown, such as
				// the lock failure.
				final AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
				if (request.getPreferredErrorTarget().isAlarm())
					alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
				else {
					// Title priority: pending create gives the add title, otherwise pending
					// changes give the edit title, otherwise the refresh title; for example isNew
					// false and hasChanges true selects the edit title.
					final String title = Lang.get(isNew ? "aws.event.di.cannot.add.title" : hasChanges ? "aws.event.di.cannot.edit.title" : "aws.event.di.cannot.refresh.title");
					hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
				}
			} catch (final Exception e) {
				alerter.error(e);
			}

			// State is written only when this call holds the lock; a failure to lock leaves the
			// item's state as it was.
			if (lock != null)
				try {
					awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				} catch (final Exception e) {
					alerter.error(e);
				}
			// Every failure not skipped above reaches the caller wrapped in
			// AwsDiscoveryServiceException.
			throw new AwsDiscoveryServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	private static String getDiTypeName() {
		return Lang.get("name.aws.di");
	}

	/**
	 * Catches every Throwable itself, so from run's point of view a failed discovery returns
	 * normally after reporting.
	 */
	private void doRefresh(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
		AwsDiscoveryContext newContext;

		final DateTime startTime = DatetimeUtils.getCurrentDatetime();
		// Read from the item as passed in, before reattaching, so a pending create is still seen
		// as new.
		boolean isNew = (di.getStateInfo().getChangeStatus().createIsPending());
		final String accessKey = di.getAccessKey();

		final DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo().setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.get("name.aws"));

		try {
			// finalDi exists because the lambdas below need an effectively final variable and di
			// is reassigned after the writes.
			di = gr.reattach(di);
			AwsDiscoveryItem finalDi = di;

			alerter.l7info(Options.prefixedBy(finalDi), "aws.services.discovery.starting", finalDi.getName(), accessKey, finalDi.getId());

			Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

			// mark the item as updating
			awsDiscoveryItemService.setStatus(finalDi, StateInfo.STATUS.UPDATING);

			// Any other item registered with the same access key aborts the refresh; the item
			// itself is skipped by comparing ids, and handleFailure turns the exception into
			// EventError64.
			List<AwsDiscoveryItem> discoveryItemsWithSameAccessKey = awsDiscoveryItemService.getByAccessKey(accessKey);
			for (AwsDiscoveryItem p : discoveryItemsWithSameAccessKey)
				if (!p.getId().equals(finalDi.getId()))
					throw new AwsDuplicateAccountException(p);

			final List<String> discoveryRegions = awsDiscoveryItemService.getRegions(finalDi);

			// Thread counts come from system settings on every refresh, so changes apply without a
			// restart.
			Integer regionThreadCount = settingsService.getIntegerValue("system.aws.discovery.region.thread.count");
			Integer otherThreadCount = settingsService.getIntegerValue("system.aws.discovery.other.thread.count");

			// Create a temporary context from which we will compare changes
			newContext = DiscoveryUtils.discover(finalDi, discoveryRegions, startTime, regionThreadCount, otherThreadCount, hypervisorDiscoveryService, taskExecutorService, alerter);

			// ec2 instances with at least one address change
			List<Ec2Instance> addressChangedEc2Instances = new ArrayList<>();
			// Both lists are filled inside the first write block and read after it, which is why
			// they are declared out here.
			List<Ec2Instance> changedEc2Instances = new ArrayList<>();

			// First write: saves the item, then persists discovery results; for a new item it does
			// no comparison, ICT run or deletion, and both instance lists stay empty.
			gr.write(() -> {
				gr.save(finalDi);

				// Decide to start blank or compare with the existing
				AwsDiscoveryContext initialContext;
				// A new item has no stored state to compare against, so the whole discovered
				// context is saved as is.
				if (isNew) {
					saveData(newContext);

				} else {

					// First get all the data from the previous state check
					initialContext = createInitialContext(finalDi);

					// Second compare
					AwsComparedContext comparedModel = DiscoveryUtils.compare(newContext, initialContext);

					// Third save what's changed in the update context
					saveData(comparedModel.getUpdateContext());


					// Only instances from the update set are collected, so newly inserted
					// instances trigger no VM-updated event or transporter address change.
					changedEc2Instances.addAll(comparedModel.getUpdateContext().getEc2Instances());
					addressChangedEc2Instances.addAll(comparedModel.getUpdateContext().getAddressChangedEc2Instances());

					// 4th save what's added in the insert context (first time saving these)

					saveData(comparedModel.getInsertContext());

					// 5th mark not found for the ones we found no more

					markNotFound(comparedModel.getDeleteContext());

					// An item left inaccessible by an earlier failure is put back to OK once
					// comparison and saving have succeeded in this block.
					if (!finalDi.isAccessible()) {
						finalDi.getStateInfo().setState(Stateful.STATE.OK);
						gr.save(finalDi);
					}

					// 6th run Ict

					try
					{
						// ICT runs synchronously after the new data is saved; its failure is
						// logged and swallowed so the deletion step still runs.
						ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.AWS));
					} catch (Throwable t) {
						alerter.error(t);
					}
					// 7th delete old objects
					deleteData(finalDi, comparedModel);
				}
			});

			// Transporter addresses are updated in a second, separate write, after the discovery
			// data is persisted.
			gr.write(()-> updateTransporterIps(addressChangedEc2Instances));

			// VM-updated events are sent outside both write blocks, after the data and transporter
			// changes.
			fireVmUpdatedEvents(changedEc2Instances);

			// Marks the started event as complete before the item is set to OK.
			alerter.updateProgressAndDescription(event, 100, null);

			// Seals the discovery
			di = awsDiscoveryItemService.setState(finalDi, Stateful.STATE.OK, false);

			// Duration is in whole seconds; a start at 10:00:00 and end at 10:01:30 reports 90.
			final DateTime endTime = DatetimeUtils.getCurrentDatetime();

			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew));
		} catch (Throwable t) {
			// Each recovery step is guarded on its own, so a failure while alerting still lets the
			// INACCESSIBLE state be written; di here is the reattached item or the original,
			// depending on how far the refresh got.
			alerter.error(t);

			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
					new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
							di, isNew));

			try {
				handleFailure(di, preferredErrorTarget, t);
			} catch (Throwable throwable) {
				alerter.error(throwable);
			}

			try {
				awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
			} catch (Throwable throwable) {
				alerter.error(throwable);
			}
		}
	}

	/**
	 * Saves every list of the context in a fixed order: regions, key pairs, zones, security
	 * groups, VPCs, subnets, instances, volumes, interfaces, replica AMIs, tags, buckets.
	 */
	private void saveData(AwsDiscoveryContext context) {
		gr.save(context.getRegions());
		gr.save(context.getKeyPairs());
		gr.save(context.getAvailabilityZones());
		gr.save(context.getSecurityGroups());
		gr.save(context.getVpcs());
		gr.save(context.getSubnets());
		gr.save(context.getEc2Instances());
		gr.save(context.getVolumes());
		gr.save(context.getNetworkInterfaces());
		gr.save(context.getReplicaAmis());
		gr.save(context.getTags());
		gr.save(context.getBuckets());
	}

	/**
	 * Records no longer reported by AWS are kept but flagged NOT_FOUND and saved; regions,
	 * availability zones and AMIs in the context are not marked.
	 */
	private void markNotFound(AwsDiscoveryContext context) {
		for (KeyPair keyPair : context.getKeyPairs()) {
			keyPair.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (SecurityGroup securityGroup : context.getSecurityGroups()) {
			securityGroup.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Vpc vpc : context.getVpcs()) {
			vpc.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Subnet subnet : context.getSubnets()) {
			subnet.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Ec2Instance ec2Instance : context.getEc2Instances()) {
			ec2Instance.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Volume volume : context.getVolumes()) {
			volume.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (NetworkInterface networkInterface : context.getNetworkInterfaces()) {
			networkInterface.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Tag tag : context.getTags()) {
			tag.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Bucket bucket : context.getBuckets()) {
			bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}

		gr.save(context.getKeyPairs());
		gr.save(context.getSecurityGroups());
		gr.save(context.getVpcs());
		gr.save(context.getSubnets());
		gr.save(context.getEc2Instances());
		gr.save(context.getVolumes());
		gr.save(context.getNetworkInterfaces());
		gr.save(context.getTags());
		gr.save(context.getBuckets());
	}

	/**
	 * Builds a type-to-ids removal map from the delete set, lets the filter prune it, removes
	 * transporters on removed instances, then deletes the remaining records type by type. Errors
	 * are logged and not rethrown, so the refresh still completes.
	 */
	private void deleteData(AwsDiscoveryItem di, AwsComparedContext context) throws IctServiceException {
		try {


			AwsDiscoveryContext deleteContext = context.getDeleteContext();

			Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
			// The map is logged only when nonempty, and once more after filtering, so the two
			// dumps show what the filter kept.
			if (!plannedForRemoval.isEmpty())
				alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());

			// filter
			filterRemoveListOperation.run(plannedForRemoval);

			if (!plannedForRemoval.isEmpty())
				alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());

			// The node tree is built from the delete context's instances, not from the filtered
			// map.
			InventoryNode rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
			appendTo(rootNode, deleteContext.getEc2Instances());

			// A root with no children yields an empty list rather than null, so the loop simply
			// does nothing.
			List<InventoryNode> rootNodes = rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();

			// remove the transporters deployed on removed ec2 instances
			for (InventoryNode inventoryNode : rootNodes) {

				// The cast relies on every child having been created from an Ec2Instance by
				// appendTo.
				String vid = ((Ec2InstanceNodeDto) inventoryNode).getVid();

				TransporterHost th = transporterService.getByVmVid(vid);
				if (th != null) {
					// The transporter is removed synchronously and without destroy, so it is gone
					// before its instance's record is deleted below.
					RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
					removeTransporterRequest.setAsync(false);
					transporterService.remove(removeTransporterRequest);
				}
			}


			for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
				Set<Long> list = entry.getValue();
				// Types whose id set is null or empty are skipped; the entity class for each key
				// comes from InventoryTypeService.
				if (list != null && !list.isEmpty())
					gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}


	/**
	 * Adds one child node per item, in the collection's iteration order.
	 */
	private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
		for (Identifiable item : items)
			node.addChild(inventoryNodeService.create(item));
	}

	/**
	 * For each instance whose address changed, finds the transporter host deployed on it through
	 * awsDeploymentInfo.ec2Instance and updates the stored host when it differs.
	 */
	private void updateTransporterIps(List<Ec2Instance> addressChangedEc2Instances) {
	    if (addressChangedEc2Instances.size() == 0)
	        return;
	    
        // Instances with an empty host name or IP are skipped, so a cleared address never
        // overwrites a transporter's host.
        for (Ec2Instance addressChangedEc2Instance : addressChangedEc2Instances) {
            // get the transporter deployed on this ec2 instance
            if (!StringUtils.isEmpty(addressChangedEc2Instance.getHostNameOrIp())) {
                TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, Restriction.withAlias("awsDeploymentInfo"),
                        "awsDeploymentInfo.ec2Instance", addressChangedEc2Instance);

                // only update the address if it changed
                if (th != null) {
                    final String newAddress = addressChangedEc2Instance.getHostNameOrIp();
                        // The host is saved only on a real change; for example, a host already
                        // equal to the new address causes no write.
                        if (!th.getHost().equals(newAddress)) {
                            th.setHostNoRollback(newAddress);
                            gr.save(th);
                        }
                }
            }
        }
	}

	/**
	 * Rebuilds the stored state of the item as a context shaped like the discovered one, so
	 * DiscoveryUtils.compare can match the two. Region-scoped kinds are read per region, volumes
	 * and interfaces per instance, and subnets per VPC. For example, 2 regions holding 3 instances
	 * cost 2 queries for each region-scoped kind plus 3 volume and 3 interface queries.
	 */
	private AwsDiscoveryContext createInitialContext(AwsDiscoveryItem di) throws Ec2InstanceServiceException, VolumeServiceException, VpcServiceException, SubnetServiceException, RegionServiceException, AvailabilityZoneServiceException, SecurityGroupServiceException, NetworkInterfaceServiceException, KeyPairServiceException, AmiServiceException, TagServiceException, AmazonS3BucketServiceException {
        List<Region> oldRegions = regionService.get(di);
        List<Ec2Instance> oldEc2Instances = new ArrayList<>(oldRegions.size());
        List<Vpc> oldVpcs = new ArrayList<>();
        List<Volume> oldVolumes = new ArrayList<>();
        List<NetworkInterface> oldNetworkInterfaces = new ArrayList<>();
        List<Subnet> oldSubnets = new ArrayList<>();
        // Capacities are sizing hints only; 4 regions presize these lists to 12.
        List<AvailabilityZone> oldAvailabilityZones = new ArrayList<>(oldRegions.size()*3);
        List<SecurityGroup> oldSecurityGroups = new ArrayList<>(oldRegions.size()*3);
        List<KeyPair> oldKeyPairs = new ArrayList<>();
        List<Ami> oldReplicaAmis = new ArrayList<>();
        List<Tag> oldTags = new ArrayList<>();
        List<Bucket> oldBuckets = new ArrayList<>();

        for (Region oldRegion : oldRegions) {
            oldEc2Instances.addAll(ec2InstanceService.getByRegion(oldRegion));
            oldVpcs.addAll(vpcService.getByRegion(oldRegion));
            oldAvailabilityZones.addAll(availabilityZoneService.getByRegion(oldRegion));
            oldSecurityGroups.addAll(securityGroupService.getByRegion(oldRegion));
            oldTags.addAll(tagService.getByRegion(oldRegion));
            oldKeyPairs.addAll(keyPairService.getByRegion(oldRegion));
            oldReplicaAmis.addAll(amiService.getByRegion(oldRegion));
            oldBuckets.addAll(amazonS3Service.getByRegion(oldRegion));


        }

        for (Ec2Instance oldEc2Instance : oldEc2Instances) {
            oldVolumes.addAll(volumeService.getByEc2Instance(oldEc2Instance));
            oldNetworkInterfaces.addAll(networkInterfaceService.getByEc2Instance(oldEc2Instance));
        }

        for (Vpc oldVpc : oldVpcs) {
            oldSubnets.addAll(subnetService.getByVpc(oldVpc));

        }
        return new AwsDiscoveryContext()
                .setRegions(oldRegions)
                .setEc2Instances(oldEc2Instances)
                .setVolumes(oldVolumes)
                .setNetworkInterfaces(oldNetworkInterfaces)
                .setVpcs(oldVpcs)
                .setSubnets(oldSubnets)
                .setAvailabilityZones(oldAvailabilityZones)
                .setSecurityGroups(oldSecurityGroups)
                .setKeyPairs(oldKeyPairs)
                .setReplicaAmis(oldReplicaAmis)
                .setTags(oldTags)
                .setBuckets(oldBuckets);
	}

	/**
	 * Flags are read before reattaching, as in run. If reattaching fails, the error is logged and
	 * the item as passed in is used.
	 */
	private void handleFailure(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
		AbstractEvent alarm;
		boolean isNew = (di.getStateInfo().getChangeStatus().createIsPending());
		boolean hasChanges = (di.getStateInfo().getChangeStatus().hasChanges());
		Throwable rootCause = Utils.getRootCause(originalException);

		try {
			di = gr.reattach(di);
		} catch (Throwable t) {
			alerter.error(t);
		}

		// Alarm choice follows this order: duplicate account, rejected credentials, missing
		// permissions, connection failure, and otherwise the generic error with the root cause's
		// description.
		if (rootCause instanceof AwsDuplicateAccountException) {
			alarm = new EventError64(di, getDiTypeName(), ((AwsDuplicateAccountException) rootCause).getExistingDi());

		} else if (AwsUtils.isNotAuthorizedException(rootCause)) {
			alarm = new AwsCredentialsIncorrectAlarm(di);
		} else if (AwsUtils.isInsufficientPermissionsException(rootCause)) {
			alarm = new AwsInsufficientPermissionsAlarm(di);
		} else if (Utils.isConnectionException(rootCause)) {
			alarm = new AwsInternetConnectionAlarm(di);

		} else {
			alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
		}

		try {
			if (preferredErrorTarget.isAlarm())
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);

			else {
				hypervisorDiscoveryService.attachAlert(di,
						new Alert(0L,
								Lang.get(isNew ? "aws.event.di.cannot.add.title" : hasChanges ? "aws.event.di.cannot.edit.title" : "aws.event.di.cannot.refresh.title")
								, alarm.getDescription()));

			}

			// A failed first discovery clears whatever was saved for the item; because this shares
			// the try block with alerting, an alerting exception skips the clearing.
			if (isNew) {
				removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
			}

		} catch (Exception e) {
			alerter.error(e);
		}
	}

	/**
	 * Sends one VM-updated event per instance that has an id, carrying its vid, name and a
	 * one-element address list. Instances without an id are skipped, and an exception logs and
	 * stops the remaining events.
	 */
	private void fireVmUpdatedEvents(final List<Ec2Instance> ec2Instances) {
		try {
			if (ec2Instances.size() == 0)
				return;

			for (Ec2Instance ec2Instance : ec2Instances) {
				if (ec2Instance.getId() != null)
					alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
							new VirtualMachineUpdatedEvent(InventoryTypeService.toVid(ec2Instance),
									ec2Instance.getName(), Collections.singletonList(ec2Instance.getHostNameOrIp())));
			}
		} catch (Exception e) {
			alerter.error(e);
		}
	}
}
