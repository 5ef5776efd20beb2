/*
 * Chooses Nutanix transporters for a job in two phases. detectTransporters runs over the whole
 * job: it narrows all known transporters to accessible ones that serve the job's source or target
 * clusters (or are used by repositories), has each probe the others, and returns a response. That
 * response holds per-transporter fitness lists and per-cluster candidate lists.
 * selectAndLockTransporters handles one source object: it takes that response from its request,
 * merges it with fixed and manually configured transporters, checks that source and target
 * candidates can reach each other, picks an alive pair and assigns load. Clusters are the "lu"
 * level throughout: a VM resolves to its cluster and a cluster to itself.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.transporter.events.NoTransporterInNutanixClusterAlarm;
import com.company.product.hypervisors.nutanix.job.run.action.transporter.events.NoTransporterInNutanixClustersAlarm;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.DataPath;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersExistAlarm;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NutanixTransporterSelectionService extends AbstractTransporterSelectionService {

	/**
	 * Returns the transporters deployed in a given Nutanix cluster; it is used only by
	 * detectLuToValidTransporters, once per distinct cluster.
	 */
	@Autowired
	private NutanixTransporterHostService nutanixTransporterHostService;

	@Override
	protected Identifiable[] getHostParents(VirtualHost _host) throws TransporterSelectionException {
		// Always an empty array, so no host parents are supplied; cluster-level placement comes
		// from getLuObject.
		return new Identifiable[0];
	}

	@Override
	protected TransporterHost resolveProxyTransporter(VirtualHost _host) throws TransporterSelectionException {
		// Always null: no proxy transporter is resolved from a host here.
		return null;
	}

	@Override
	protected VirtualHost getSourceHost(Identifiable _object) throws TransporterSelectionException {
		// Always null; the source side is resolved to a cluster through getSourceLuObjects.
		return null;
	}

	@Override
	protected VirtualHost getTargetHost(Identifiable _object) throws TransporterSelectionException {
		// Always null; the target side is resolved to a cluster through getTargetLuObjects.
		return null;
	}

	@Override
	protected Identifiable[] getSourceLuObjects(Identifiable _object) throws TransporterSelectionException {
		// Source and target use the same mapping, so a VM or cluster resolves identically on
		// either side.
		return getLuObject(_object);
	}

	@Override
	protected Identifiable[] getTargetLuObjects(Identifiable _object) throws TransporterSelectionException {
		// Same mapping as the source side; a null target object yields an empty array, which later
		// makes targetCluster null.
		return getLuObject(_object);
	}

	/**
	 * Maps an object to its cluster-level objects: a NutanixCluster yields itself, a
	 * VirtualMachine yields its cluster, and null or any other type yields an empty array. Each
	 * non-empty result holds exactly one NutanixCluster, which is why selectAndLockTransporters
	 * can cast element 0.
	 */
	private Identifiable[] getLuObject(Identifiable _object) throws TransporterSelectionException {
		if (_object == null) {
			return new Identifiable[0];
		}
		// Any failure while resolving a VM's cluster is rethrown as TransporterSelectionException,
		// so callers see a single exception type.
		try {
			if (_object instanceof NutanixCluster) {
				return new Identifiable[]{_object};
			} else if (_object instanceof VirtualMachine) {
				return new Identifiable[]{getCluster((VirtualMachine) _object)};
			}
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
		return new Identifiable[0];
	}

	@Override
	public TransporterDetectionResponse detectTransporters(DetectTransportersRequest _request) throws TransporterSelectionException {
		try {
			// Job and options are reattached through gr before their state is read.
			Job job = gr.reattach(_request.getJob());
			JobOptions options = gr.reattach(_request.getOptions());
			SiteRecoveryAction siteRecoveryAction = _request.getSiteRecoveryAction();
			TransporterDetectionResponse response = new TransporterDetectionResponse();//this response will be filled with verdicts
			// The empty case is handled before any filtering: one alarm and a dedicated
			// noTransportersExist response with no verdicts.
			Collection<TransporterHost> initialTransporters = transporterService.getAllTransporters();
			if (initialTransporters.isEmpty()) {
				alarm(new NoTransportersExistAlarm(job, siteRecoveryAction));
				return TransporterDetectionResponse.noTransportersExist();
			}
			List<? extends SourceObject> sourceObjects = _request.getSourceObjects();
			//only transporters deployed in the source or target clusters (or used by repositories) are considered
			Set<String> additionalTransporterVids = collectRepositoryTransporters(sourceObjects);
			final Set<String> sourceAndTargetLuVids = collectSourceAndTargetLuVids(sourceObjects);
			// These three structures are filled together: transporterHostList holds the
			// transporters that will probe; ipToTransporterMap turns a probed address or host name
			// back into its transporter; transporterToIps holds, by transporter id, the entries
			// that other transporters will probe.
			final List<TransporterHost> transporterHostList = new ArrayList<>(3);
			final Map<String, TransporterHost> ipToTransporterMap = new HashMap<>(3);
			final Map<Long, java.util.List<HostInfo>> transporterToIps = new HashMap<>(3);
			// Becomes true only if a transporter that survives the filters is deployed in a source
			// or target cluster; it is set before the reachability check, so an unreachable
			// in-cluster transporter still counts.
			boolean hasSourceOrTargetNutanixTransporter = false;
			for (TransporterHost th : initialTransporters) {
				if (th.isAccessible()) {
					// Each link of the deployment-info chain is null-checked, so a transporter
					// without Nutanix deployment info is simply not a cluster member.
					boolean transporterBelongToSourceOrTargetLu = th.getNutanixDeploymentInfo() != null
																  && th.getNutanixDeploymentInfo().getCluster() != null
																  && sourceAndTargetLuVids.contains(InventoryTypeService.toVid(th.getNutanixDeploymentInfo().getCluster()));
					// A repository transporter always passes here; any other needs both Nutanix
					// support and membership in a job cluster. For example, a Nutanix transporter
					// in an unrelated cluster and not used by a repository is logged and skipped
					// without a verdict.
					if (!additionalTransporterVids.contains(InventoryTypeService.toVid(th))
						&& (!isTransporterSupportsHvType(th, CommonConstants.HvType.NUTANIX)
							|| !transporterBelongToSourceOrTargetLu)) {
						alerter.l7info("services.transporter.selection.transporter.skip", new Object[]{th.getName()});
						continue;
					}
					// Transporters rejected by the pool/repository check from the job options are
					// also dropped without a verdict.
					if (isTransporterNotInPoolOrBelongsToRepository(options, th, additionalTransporterVids)) {
						continue;
					}
					if (transporterBelongToSourceOrTargetLu) {
						hasSourceOrTargetNutanixTransporter = true;
					}
					// An unreachable transporter gets a CANNOT_PING verdict and takes no part in
					// probing, either as prober or as target.
					if (!transporterService.isTransporterAvailable(th, null)) {
						response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
						continue;
					}
					// With remote resolution the host name is both the map key and the single
					// probe entry, so peers probe it by name.
					if (getUseRemoteHostnameResolutionForTransporters()) {
						//the transporter is probed by its host name, resolved remotely
						ipToTransporterMap.put(th.getHost(), th);
						transporterToIps.put(th.getId(), CollectionUtils.arl(new HostInfo(th.getName(), th.getHost(), null, true, null)));
						transporterHostList.add(th);
					} else {
						// One probe entry and one map key per IP address. A transporter with no
						// addresses still gets an empty list in transporterToIps, adds nothing to
						// other transporters' probes, and receives a NO_VALID_IP verdict.
						List<InetAddress> addresses = th.getIpAddresses();
						List<HostInfo> list = new ArrayList<>(2);
						for (InetAddress address : addresses) {
							ipToTransporterMap.put(address.getHostAddress(), th);
							list.add(new HostInfo(th.getName(), address.getHostAddress(), null, true, null));
						}
						transporterToIps.put(th.getId(), list);
						if (!addresses.isEmpty()) {
							transporterHostList.add(th);
						} else {
							//no valid ip addresses for this transporter - cancel it
							response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NO_VALID_IP));
						}
					}
				} else {
					// An inaccessible transporter gets a NOT_OK_STATE verdict and is not
					// considered further.
					response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_OK_STATE));
				}
			}
			if (transporterHostList.isEmpty()) {
				// Nothing left to probe: the alarm carries all verdicts gathered so far, and the
				// response is returned without cluster or fitness maps.
				alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
				return response;
			}
			if (!hasSourceOrTargetNutanixTransporter) {
				// Transporters exist, but none lives in a source or target cluster, so no
				// candidate list could be built.
				alarm(new NoTransporterInNutanixClustersAlarm(job));
				return response;
			}
			//here we know nutanix cluster level(lu) for source and target storages
			Map<String, List<TransporterFitnessResult>> luVidToTransporters = detectLuToValidTransporters(sourceObjects);
			final Map<Long, List<TransporterFitnessResult>> transporterToFitnessResults = new HashMap<>(3);// this will contain all other transporters which have direct connection to any of our transporters
			for (TransporterHost th : transporterHostList) {
				// Checked before each probe; a stop discards the verdicts gathered so far and
				// returns a fresh stopped response.
				if (_request.isStopped()) {
					return (TransporterDetectionResponse) new TransporterDetectionResponse().stopped();
				}
				List<HostInfo> hostsToCheck = new ArrayList<>(3);
				// Each non-firewalled transporter probes the entries of every other candidate. For
				// example, with A, B and C, A probes B's and C's addresses. A firewalled
				// transporter probes nothing, but others can still probe it.
				if (!th.getFirewalled()) {
					for (Long id : transporterToIps.keySet()) {
						//enumerate all transporters and add them to list to check
						//cross-check the connectivity to all other transporters
						if (id.equals(th.getId())) {
							continue;
						}
						hostsToCheck.addAll(transporterToIps.get(id));
					}
				} //if firewalled just add empty list.
				// With a single candidate, or a firewalled one, the list is empty and no fitness
				// results are produced for it.
				if (hostsToCheck.isEmpty()) {
					continue;
				}
				alerter.l7info("services.transporter.selection.probe.start", new Object[]{th.getName(), StringUtils.join(hostsToCheck, "\r\n")});
				TransporterAvailableForResponse transporterAvailableForResponse = null;
				// A service exception is logged and then handled like a missing response: the
				// transporter gets a CANNOT_PING verdict.
				try {
					TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, null, hostsToCheck);
					transporterAvailableForResponse = transporterService.isTransporterAvailableFor(avRequest);
				} catch (TransporterServiceException e) {
					alerter.error(e);
				}
				if (transporterAvailableForResponse == null || !transporterAvailableForResponse.isTransporterAvailable()) {
					alerter.l7info("services.transporter.selection.probe.result1", new Object[]{th.getName()});
					response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
					continue;
				}
				// An available response without availability details cannot be matched to targets,
				// so it gets a WRONG_RESPONSE verdict.
				if (transporterAvailableForResponse.getAvailabilityInfo() == null) {
					alerter.l7warn("services.transporter.selection.probe.result2", new Object[]{th.getName()});
					response.addTransporterVerdict(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.WRONG_RESPONSE));
					continue;
				}
				Map<String, AvailabilityInfo> hostAvailability = transporterAvailableForResponse.getAvailabilityInfo();
				// Results are looked up by the same host string that was sent. The prober, target,
				// fitness and address are passed to
				// handleTargetTransporterAvailabilityCheckResult, together with the shared
				// response and transporterToFitnessResults. Entries that no known transporter owns
				// are only logged.
				for (HostInfo hostInfo : hostsToCheck) {
					AvailabilityInfo avInfo = hostAvailability.get(hostInfo.getHost());
					Float fitnessValue = avInfo.getFitness();
					String addressChecked = avInfo.getAddress();
					TransporterHost targetTransporter = ipToTransporterMap.get(hostInfo.getHost());
					if (targetTransporter == null) {
						alerter.l7info("services.transporter.selection.probe.result5", new Object[]{hostInfo.getHost(), addressChecked, th.getName()});
						continue;
					}
					handleTargetTransporterAvailabilityCheckResult(th, targetTransporter, avInfo, addressChecked, fitnessValue, response, transporterToFitnessResults);
				}
			}
			for (List<TransporterFitnessResult> result : transporterToFitnessResults.values()) {
				Collections.sort(result);//natural order to have best transporters first
			}
			// Both maps go into the response; selectAndLockTransporters later reads the fitness
			// map through getTransporterIdToTransporter and the cluster lists through
			// getBestTransporterListFor.
			response.setLuVidToTransporter(luVidToTransporters)
					.setTransporterIdToTransporter(transporterToFitnessResults)
					.setResult(Response.RESULT.FINISHED);
			// The response is still returned as FINISHED. The alarm depends on the cluster lists:
			// if none was built, the generic no-transporters alarm is raised; otherwise the
			// cluster-specific one.
			if (!response.hasAvailableTransporters()) {
				if (luVidToTransporters.isEmpty()) {
					alarm(new NoTransportersAvailableAlarm(job, siteRecoveryAction, response.getTransporterVerdicts()));
				} else {
					alarm(new NoTransporterInNutanixClustersAlarm(job));
				}
			}
			return response;
		} catch (Throwable t) {
			// Any throwable, including runtime errors from the services, leaves this method as
			// TransporterSelectionException.
			throw new TransporterSelectionException(t);
		}
	}

	/**
	 * Resolves the Nutanix clusters of the source VMs and of the target clusters and collects
	 * the accessible, alive Nutanix transporters deployed in each of them.
	 *
	 * @param _sourceObjects vm source objects in job.
	 * @return map from cluster vid to its valid transporters; clusters without valid transporters are omitted
	 */
	private Map<String, List<TransporterFitnessResult>> detectLuToValidTransporters(List<? extends SourceObject> _sourceObjects) throws Exception {
		// Each distinct cluster is looked up once. For example, two VMs in cluster X with target
		// cluster Y give two lookups, for X and Y.
		Map<String, List<TransporterFitnessResult>> luVidToFitnessResults = new HashMap<>();//results
		Map<String, List<TransporterHost>> luVidToTransporters = new HashMap<>();
		for (SourceObject sourceObject : _sourceObjects) {
			//let's do not trust that Job contains valid source object and resolve them explicitly
			Identifiable source = InventoryUtils.get(gr, sourceObject.getSourceVid());
			// The instanceof test already excludes null; sources that are not VMs add no cluster.
			if(source != null && source instanceof VirtualMachine) {
				NutanixCluster cluster = gr.reattach(((VirtualMachine)source).getCluster());
				String luVid = InventoryTypeService.toVid(cluster);
				if (!luVidToTransporters.containsKey(luVid)) {
					List<TransporterHost> transporterHosts = nutanixTransporterHostService.getTransportersByCluster(cluster);
					luVidToTransporters.put(luVid, transporterHosts);
				}
			}
			Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
			// Only a NutanixCluster counts as a target; any other target object, or a missing one,
			// is ignored.
			if(targetLuObject != null && targetLuObject instanceof NutanixCluster) {
				NutanixCluster cluster = (NutanixCluster) targetLuObject;
				String luVid = InventoryTypeService.toVid(cluster);
				if (!luVidToTransporters.containsKey(luVid)) {
					List<TransporterHost> transporterHosts = nutanixTransporterHostService.getTransportersByCluster(cluster);
					luVidToTransporters.put(luVid, transporterHosts);
				}
			}
		}
		for (String luVid : luVidToTransporters.keySet()) {
			List<TransporterHost> transporterHosts = luVidToTransporters.get(luVid);
			// A cluster with no deployed transporters yields no entry at all.
			if (transporterHosts.size() == 0) {
				continue;
			}
			List<TransporterFitnessResult> fitnessResults = new ArrayList<>(transporterHosts.size());
			for (TransporterHost transporterHost : transporterHosts) {
				// A candidate must be accessible, Nutanix-based and alive. Fitness 0 and an empty
				// address are placeholders, since no probing happens here.
				if(transporterHost.isAccessible() && isNutanixBasedTransporter(transporterHost) && isTransporterAlive(transporterHost, null)) {
					fitnessResults.add(new TransporterFitnessResult(transporterHost, 0f, ""));
				}
			}
			// Clusters with no valid candidate are left out, so an empty map means no job cluster
			// has one; detectTransporters uses that to choose its alarm.
			if(!fitnessResults.isEmpty()) luVidToFitnessResults.put(luVid, fitnessResults);
		}
	 	return luVidToFitnessResults;
	}

	private static boolean isNutanixBasedTransporter(TransporterHost th) {
		// Short-circuit evaluation means runtime info is only read for transporters of type
		// NUTANIX.
		return TransporterHost.TYPE.NUTANIX.equals(th.getType()) && th.getRuntimeInfo().isNutanixSupport();
	}

	private NutanixCluster getCluster(final VirtualMachine _vm) throws Exception {
		// The VM is reattached first, then its cluster, both inside the closure passed to
		// gr.readAndReturn; the result is cast to NutanixCluster.
		return (NutanixCluster) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.reattach(gr.reattach(_vm).getCluster());
			}
		});
	}

	@Override
	public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest _request) {
		try {
			// Called per source object. Exceptions never escape: any throwable is logged and
			// turned into fail(false), and the finally block releases the load-balancing lock on
			// every path, early returns included.
			SourceObject sourceObject = gr.reattach(_request.getSourceObject());
			Job job = gr.reattach(_request.getJob());
			JobOptions options = gr.reattach(_request.getOptions());
			SiteRecoveryAction siteRecoveryAction = _request.getSiteRecoveryAction();
			SourceObjectInfo srcInfo = _request.getSrcInfo();
			EventConstants.ACTIVITY activity = _request.getActivity();
			CommonConstants.HvType hvType = CommonConstants.HvType.NUTANIX;
			Job.TYPE jobType = _request.getJobType();

			alerter.l7info("services.transporter.selection.vm.start");
			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// The target may be absent. getLuObject then returns an empty array and targetCluster
			// stays null, which skips every target-side check below.
			Identifiable targetLuObject = InventoryUtils.get(gr, sourceObject.getTargetLuVid());

			// Fixed transporters are detected first; if that fails, selection stops before any
			// cluster lookup.
			DetectFixedTransportersResponse detectResponse =
					detectFixedTransporters(job, siteRecoveryAction, jobType, hvType, activity, sourceObject, _request.getSourceCartridge(), _request.getSourceCartridgeTransporter(), _request.getTargetStorageVid());
			if (detectResponse.isFailed()) {
				return SelectAndLockTransportersResponse.fail(false);
			}
			TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
			TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
			boolean sTransporterFixed = detectResponse.issTransporterFixed();
			boolean tTransporterFixed = detectResponse.istTransporterFixed();
			boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();
			boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();
			final Identifiable[] sourceLuObjects = getSourceLuObjects(sourceItem);
			final Identifiable[] targetLuObjects = getTargetLuObjects(targetLuObject);
			// The casts hold because getLuObject only ever returns a NutanixCluster.
			final NutanixCluster sourceCluster = sourceLuObjects.length > 0 ? (NutanixCluster) sourceLuObjects[0] : null;
			final NutanixCluster targetCluster = targetLuObjects.length > 0 ? (NutanixCluster) targetLuObjects[0] : null;
			// Manually configured transporters may replace the fixed ones, so both references are
			// reassigned from the pair.
			Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters(job, options, srcInfo, sTransporterHost, tTransporterHost, isTargetTransporterSame, sourceLuObjects, targetLuObjects);
			sTransporterHost = manualConfiguredTransporters.getOne();
			tTransporterHost = manualConfiguredTransporters.getTwo();

			//check manual configured transporters: are they what we expect to have?
			ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters(_request, job, sourceItem, sTransporterHost, tTransporterHost, null, null,
					sTransporterFixed, tTransporterFixed, isTargetTransporterSame, sourceLuObjects, targetLuObjects, sourceCluster, targetCluster, useRemoteHostnameResolution);
			// A non-null response means validation already decided the outcome, and it is returned
			// as is.
			if(validationResponse.getResponse() != null) {
				return validationResponse.getResponse();
			}
			sTransporterHost = validationResponse.getsTransporterHost();
			tTransporterHost = validationResponse.gettTransporterHost();

			//Detected from job detection.
			TransporterDetectionResponse jobDetectionResponse = _request.getTransporterDetectionResponse();
			// Both maps start empty and immutable. They are replaced by LinkedHashMaps keyed by
			// transporter id in list order, so later loops keep the fitness ranking; if an id
			// repeats, it keeps its first position but takes the later value.
			Map<Long, TransporterFitnessResult> sourceTransporterCandidates = Collections.emptyMap();
			Map<Long, TransporterFitnessResult> targetTransporterCandidates = Collections.emptyMap();
			Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();
			if (sourceCluster != null) {//VM
				alerter.l7info("nutanix.services.transporter.selection.vm.source", RenderingUtils.prettyEmpty(sourceCluster));
				List<TransporterFitnessResult> list = null;
				// The first cluster with a stored list wins; since getLuObject yields at most one
				// cluster, this is usually a single lookup.
				for (Identifiable sourceLu : sourceLuObjects) {
					list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(sourceLu));
					if (list != null) {
						break;
					}
				}
				if (list != null) {
					sourceTransporterCandidates = new LinkedHashMap<>(list.size());
					for (TransporterFitnessResult tfr : list) {
						sourceTransporterCandidates.put(tfr.getTransporterHost().getId(), tfr);
					}
				}
			}
			if (targetCluster != null) {//VM
				alerter.l7info("nutanix.services.transporter.selection.vm.target", RenderingUtils.prettyEmpty(targetCluster));
				List<TransporterFitnessResult> list = null;
				for (Identifiable targetLu : targetLuObjects) {
					list = jobDetectionResponse.getBestTransporterListFor(InventoryTypeService.toVid(targetLu));
					if (list != null) {
						break;
					}
				}
				if (list != null) {
					targetTransporterCandidates = new LinkedHashMap<>(list.size());
					for (TransporterFitnessResult tfr : list) {
						targetTransporterCandidates.put(tfr.getTransporterHost().getId(), tfr);
					}
				}
			}
			// These flags record whether job detection produced any candidate for each side.
			boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
			boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();
			//quick check for absence of any transporter - cancel preparations in such case
			if (sTransporterHost == null && sourceCluster != null && !hasAutomaticSourceTransporters) {
				// Fails only when nothing is chosen for this side, its cluster is known, and
				// detection found no candidate there.
				alarm(new NoTransporterInNutanixClusterAlarm(job, srcInfo, sourceCluster, describe(activity, hvType)));
				return SelectAndLockTransportersResponse.fail(false);
			}
			if (tTransporterHost == null && targetCluster != null && !hasAutomaticTargetTransporters) {
				alarm(new NoTransporterInNutanixClusterAlarm(job, srcInfo, targetCluster, describe(activity, hvType)));
				return SelectAndLockTransportersResponse.fail(false);
			}
			//quick check if any of transporters already specified manually
			if (sTransporterFixed && tTransporterFixed) {
				// When both sides are fixed, only the direct link between those two transporters
				// matters.
				if (!canAccessTransporter(sTransporterHost, tTransporterHost, transporterToTransporter)) {
					generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), CollectionUtils.arl(tTransporterHost), activity, hvType);
					return SelectAndLockTransportersResponse.fail(false);
				}
			} else if (sTransporterFixed) {
				// When only the source is fixed, it passes if it is itself a target candidate.
				// Otherwise it must pass canAccessTransporters against the target candidates, or
				// the alarm lists all unique target candidates.
				if (!targetTransporterCandidates.containsKey(sTransporterHost.getId())) {//own transporter is always good for other
					if (!canAccessTransporters(targetTransporterCandidates, transporterToTransporter, sTransporterHost)) {
						List<TransporterHost> transporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
						generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, CollectionUtils.arl(sTransporterHost), transporterList, activity, hvType);
						return SelectAndLockTransportersResponse.fail(false);
					}
				}
			} else if (tTransporterFixed) {
				// The same check mirrored for a fixed target against the source candidates.
				if (!sourceTransporterCandidates.containsKey(tTransporterHost.getId())) {//own transporter is always good for other
					if (!canAccessTransporters(sourceTransporterCandidates, transporterToTransporter, tTransporterHost)) {
						List<TransporterHost> transporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
						generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, transporterList, CollectionUtils.arl(tTransporterHost), activity, hvType);
						return SelectAndLockTransportersResponse.fail(false);
					}
				}
			} else { // neither source nor target is fixed
				// With nothing fixed, at least one link between any source candidate and any
				// target candidate is required before choosing a pair.
				boolean hasLink = hasLink(sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
				if (!hasLink) {// here we check if there are any link between source and target transporters
					List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts(sourceTransporterCandidates.values());
					List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts(targetTransporterCandidates.values());
					generateNoTransporterToTransporterConnectionAlarm(job, srcInfo, sourceTransporterList, targetTransporterList, activity, hvType);
					return SelectAndLockTransportersResponse.fail(false);
				}
			}

			// Selection based on the job setup may end the process with its own response or
			// replace either transporter.
			ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup(_request, job, sTransporterHost, tTransporterHost,
					sourceCluster, sourceLuObjects, sourceItem, targetCluster, targetLuObjects, sTransporterFixed, tTransporterFixed, isTargetTransporterSame,
					sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter);
			if(detectTransportersResponse.getResponse() != null) {
				return detectTransportersResponse.getResponse();
			}
			sTransporterHost = detectTransportersResponse.getsTransporterHost();
			tTransporterHost = detectTransportersResponse.gettTransporterHost();

			// In same-transporter mode, one transporter serves both sides, so only source
			// candidates are considered.
			if (isTargetTransporterSame && (sTransporterHost == null || tTransporterHost == null)) {//nothing selected yet..
				//select the first alive source transporter, it acts as the target as well
				Map<Long, TransporterHost> deadTransporters = new HashMap<>(2);
				alerter.l7info("services.transporter.selection.vm.empty1");
				// Candidates are walked in ranking order; the first alive one becomes both source
				// and target, and dead ones are collected for the alarm.
				for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {//they are sorted so first is the fittest
					if (_request.isStopped()) {
						return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
					}
					if (isTransporterAlive(sTfr.getTransporterHost(), null)) {
						sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
						break;
					} else {
						deadTransporters.put(sTfr.getTransporterHost().getId(), sTfr.getTransporterHost());
					}
				}
				//nothing found:
				if (sTransporterHost == null) {
					// No source candidate was alive; the alarm lists the dead ones checked.
					alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(_request.getActivity(), hvType)));
					return SelectAndLockTransportersResponse.fail(false);
				}
			} else if (sTransporterHost != null && tTransporterHost != null) {
				// Both ends are already known, so the pair goes straight to load assignment.
				alerter.l7info("services.transporter.selection.vm.empty3");
				//now whe have source and target then get lock from transporter load balancer, do no checks...any thing
			} else {//source and target are not same and at least one transporter is not specified -  assign new pair or select the most lucky one from existing pairs
				DataPath bestPath;
				// Paths are collected from the best source candidate to the worst.
				List<DataPath> paths = new ArrayList<DataPath>(10);// pairs here are sorted from the best to worst source transporter candidate
				alerter.l7info("services.transporter.selection.vm.empty2", RenderingUtils.prettyEmpty(sTransporterHost), RenderingUtils.prettyEmpty(tTransporterHost));
				if (sTransporterHost != null) {//source specified
					// A fixed source gets a synthetic fitness entry (0, its host) because it may
					// not be among the detected candidates; otherwise its entry comes from the
					// candidate map.
					TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult(sTransporterHost, 0f, sTransporterHost.getHost()) : sourceTransporterCandidates.get(sTransporterHost.getId());
					findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
				} else if (hasAutomaticSourceTransporters) {
					// Each source candidate contributes the paths that findBestTarget adds for it,
					// given any already chosen target.
					for (TransporterFitnessResult sTfr : sourceTransporterCandidates.values()) {
						//cycles through all source cartridge transporters and selects best counterpart transporter
						findBestTarget(sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths);
					}
				}

				alerter.l7info("services.transporter.selection.vm.found1", paths.size(), StringUtils.join(paths, "\r\n"));
				Map<Long, TransporterHost> deadTransporters = new HashMap<Long, TransporterHost>(2);
				// Paths with a dead end are removed, and each dead transporter is recorded once by
				// id. For a path A→A, liveness is checked only once because sameTransporter reuses
				// sourceDead.
				for (Iterator<DataPath> iterator = paths.iterator(); iterator.hasNext(); ) {
					DataPath dp = iterator.next();
					boolean sameTransporter = dp.getSource().getId().equals(dp.getTarget().getId());
					boolean sourceDead = !isTransporterAlive(dp.getSource(), null);
					boolean targetDead = sameTransporter ? sourceDead : !isTransporterAlive(dp.getTarget(), null);
					if (sourceDead) {
						deadTransporters.put(dp.getSource().getId(), dp.getSource());
					}
					if (targetDead) {
						deadTransporters.put(dp.getTarget().getId(), dp.getTarget());
					}
					if (sourceDead || targetDead) {
						iterator.remove();
					}
				}
				alerter.l7info("services.transporter.selection.vm.found2", deadTransporters.size(), paths.size());
				// Zero paths raises an alarm; exactly one is used directly; more than one is
				// ranked by getBestDataPath.
				if (paths.isEmpty()) {
					alarm(new NoTransportersAvailableForVmAlarm(job, siteRecoveryAction, srcInfo, deadTransporters.values(), describe(activity, hvType)));
					return SelectAndLockTransportersResponse.fail(false);
				} else if (paths.size() == 1) {
					sTransporterHost = paths.get(0).getSource();
					tTransporterHost = paths.get(0).getTarget();
				} else {//can have more than one, select the best path
					bestPath = getBestDataPath(paths);
					sTransporterHost = bestPath.getSource();
					tTransporterHost = bestPath.getTarget();
					alerter.l7info("services.transporter.selection.vm.found4", bestPath.toString());
				}
			}
			// This also catches an outcome from job-setup detection that left one side unset
			// outside same-transporter mode.
			if (sTransporterHost == null || tTransporterHost == null) {
				alerter.l7warn(Options.prefixedBy(new Identifiable[]{job, srcInfo}), "services.transporter.selection.vm.ahdoc.cannot.detect", String.valueOf(sTransporterHost), String.valueOf(tTransporterHost));
				return SelectAndLockTransportersResponse.fail(false);
			}
			// Both transporters are reattached right before load assignment, which receives the
			// lock flags, disk count and stop listener from the request.
			sTransporterHost = gr.reattach(sTransporterHost);
			tTransporterHost = gr.reattach(tTransporterHost);
			alerter.l7info("services.transporter.selection.vm.load");
			return assignTransporterLoad(job, options, sourceItem, _request.getStopListener(), _request.getTransporterLoadResult(), _request.isLockSourceTransporter(), _request.isLockTargetTransporter(), _request.getDiskCount(), sTransporterHost, tTransporterHost);
		} catch (Throwable t) {
			// Logged here rather than rethrown, so callers get only a failed response.
			alerter.error(t);
			return SelectAndLockTransportersResponse.fail(false);
		} finally {
			// Runs after every return above, including the stop and failure paths.
			releaseLoadBalancingLock();
		}
	}
}
