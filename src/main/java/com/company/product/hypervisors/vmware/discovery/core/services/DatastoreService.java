/*
 * Records and looks up datastores discovered from vSphere, and runs two host-side operations on
 * them. store maps a live vSphere datastore onto a saved Datastore entity, matched first by
 * managed-object id and then by datacenter and url. refresh reopens a connection for one saved
 * entity and passes its live counterpart back through store. The query and removal methods
 * delegate to the injected resolver and wrap any Throwable in DatastoreServiceException.
 * reSignatureSnapshotDatastore rescans a host, resignatures one unresolved VMFS volume and returns
 * the new datastore's id and name, and destroyDatastore removes a datastore with retries; both
 * open their own connection and log out in finally.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.string.ToStringOneLevelStyle;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.vmware.vim25.DatastoreCapability;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMountMode;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DatastoreService{

	/**
	 * One minute, in milliseconds, between unresolved-volume queries; with 10 attempts and no wait
	 * before the first, the search waits at most nine minutes.
	 */
	private static final long QUERY_UNRESOLVED_VMFS_VOLUME_WAIT_FOR_RETRY = 1 * 60 * 1000;
	private static final long QUERY_UNRESOLVED_VMFS_VOLUME_MAX_RETRY = 10;
	
	/**
	 * One minute between destroy attempts; with 5 attempts and no sleep after the last failure, at
	 * most four waits happen.
	 */
	private static final long DESTROY_SNAPSHOT_DATASTORE_WAIT_FOR_RETRY = 1 * 60 * 1000;
	private static final long DESTROY_SNAPSHOT_DATASTORE_MAX_RETRY = 5;
	
	/**
	 * Creates or updates the entity for one vSphere datastore and returns the saved instance. It
	 * returns null without saving when the record is new and the hypervisor discovery service
	 * reports that name and id as temporary storage. Any Throwable rolls the transaction back and
	 * is rethrown wrapped.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Datastore store(final DiscoveryContext context, final DatastoreCluster datastoreCluster, final com.vmware.vim25.mo.Datastore vmwareDatastore) throws DatastoreServiceException {
		try{
			// The managed-object id is stored both as morId and as uuid, which is why the uuid
			// lookup below can match on it.
			final String morId = vmwareDatastore.getMOR().getVal();
				
			final Datacenter datacenter = context.getDatacenter();
			
			final DatastoreSummary summary = vmwareDatastore.getSummary();
			// unescape naming
			final String datastoreName = StringUtils.unescapeVmwareUrlChars(summary.getName());
			
			// first check datastore is already added
			Datastore datastore = getByUuidAndDatacenter(morId, datacenter);
			// Fallback match by datacenter and url lets an existing record be reused when the
			// vSphere id changed but the url did not.
			if(datastore == null){
				// allow one vmfs datastore for one url, can update underlying volume given the same vmfs based datastore name withsame name and url
				datastore = gr.getSingleByAttribute(Datastore.class, null, "datacenter", datacenter, "url", summary.getUrl());
			}
			
			if(datastore == null){
				datastore = new Datastore();
			}
									
			// Only records without a valid id are checked against temporary storage, so a record
			// that is already saved keeps being updated.
			if( !ValidationUtils.isValidId(datastore.getId()) ){
				if( hypervisorDiscoveryService.isUsedAsTemporaryStorage(CommonConstants.HvType.VMWARE, datastoreName, morId) ){
					alerter.l7info("vmware.services.discovery.skip.storage.snapshot.datastore", datastoreName);
					return null;
				}				
			}
				
			final List<String> readonlyHostMorIdList = new ArrayList<>();
			final List<String> readWriteHostMorIdList = new ArrayList<>();
			// Access modes are compared with the enum names; any mode other than readOnly or
			// readWrite lands in neither list. Only the read-only list is stored on the entity;
			// the read-write list is only logged.
			for(DatastoreHostMount hostMount : vmwareDatastore.getHost()){
				if( hostMount.getMountInfo().getAccessMode().equals(HostMountMode.readOnly.name()) ){
					readonlyHostMorIdList.add(hostMount.getKey().getVal());
				}else if( hostMount.getMountInfo().getAccessMode().equals(HostMountMode.readWrite.name()) ){
					readWriteHostMorIdList.add(hostMount.getKey().getVal());
				}
			}
			// The read-only host list is replaced on every call, and the updated timestamp comes
			// from the discovery context.
			datastore.setName(datastoreName).setDatastoreCluster(datastoreCluster).setCapacity(summary.getCapacity()).setFreeSpace(summary.getFreeSpace()).setDatacenter(datacenter)
				.setType(summary.getType()).setUrl(summary.getUrl()).setMorId(morId).setUuid(morId).setUpdated(context.getTimestamp()).setReadOnlyHostMorIds(readonlyHostMorIdList);
			
			datastore.setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE );
			
			// The added timestamp is set only while the id is still null, so it is kept across
			// later updates.
			if( datastore.getId() == null ){
				datastore.setAdded(context.getTimestamp());
			} 
			final DatastoreInfo datastoreInfo = vmwareDatastore.getInfo();
			DatastoreCapability datastoreCapability = vmwareDatastore.getCapability();
			
			// Yields null unless the datastore is VMFS with exactly one extent.
			datastore.setStorageDeviceUuid(getStorageDeviceUuid(datastoreInfo));
			
			// The datastore info is logged recursively but without its timestamp field; missing
			// capability or info is logged as the not-available text.
			alerter.l7info(Options.prefixedBy(context.getDi()), "vmware.services.discovery.found.datastore", 
					datastore.getName(), datastore.getType(), datastore.getMorId(), 
					datastoreCluster == null ? Lang.get("common.na") : datastoreCluster.getName(),
					datastoreCapability == null ? Lang.get("common.na") : ReflectionToStringBuilder.toString(datastoreCapability, ToStringOneLevelStyle.getInstance()),
					ReflectionToStringBuilder.toString(summary, ToStringOneLevelStyle.getInstance()),
					datastoreInfo == null ? Lang.get("common.na") : new ReflectionToStringBuilder(datastoreInfo, ToStringRecursiveStyle.getInstance()).setExcludeFieldNames("timestamp").toString(),
					String.join(",", readonlyHostMorIdList), String.join(",", readWriteHostMorIdList));

			// Callers must use the returned instance, since it is what the resolver saved.
			return gr.save(datastore);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public Datastore refresh(Datastore datastore) throws DatastoreServiceException {
		try{
			// The connection is built from the stored entity and closed by try-with-resources once
			// store returns.
			try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, datastore)){
				// Reattaching first lets the datacenter and cluster relations be read inside this
				// transaction.
				datastore = gr.reattach(datastore);
				datastore = store(new UpdateDiscoveryContext().setDatacenter(datastore.getDatacenter()), datastore.getDatastoreCluster(), VmwareUtils.createDs(datastore.getMorId(), si));
				return datastore;
			}
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	/**
	 * Names are not unique within a datacenter. With a single match that match is returned; with
	 * several, the first in NORMAL condition wins, else the first in the list. Example: conditions
	 * INACCESSIBLE, NORMAL, NORMAL give the second entry; no matches give null.
	 */
	public Datastore getByNameAndDatacenter(String datastoreName, Datacenter datacenter) throws DatastoreServiceException{
		try{
			List<Datastore> datastores = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenter, "name", datastoreName);
			Datastore result = null;
			if( !datastores.isEmpty() ){
				// single and normal is preferred
				if( datastores.size() == 1 ){
					result = datastores.get(0);
				}else{
					for(Datastore datastore: datastores){
						if(datastore.getCondition() == Hierarchical.CONDITION.NORMAL){
							result = datastore;
							break;
						}
					}
					// otherwise take the first one from the list
					if( result == null ){
						result = datastores.get(0);
					}
				}
			}
			return result;
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * Because store sets uuid to the managed-object id, this also finds records by that id.
	 */
	public Datastore getByUuidAndDatacenter(final String uuid, final Datacenter dc) throws DatastoreServiceException{
		try{
			return gr.getSingleByAttribute(Datastore.class, null, "datacenter", dc, "uuid", uuid);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * The list of datacenters is passed as the attribute value, so a match in any of them counts.
	 */
	public Datastore getByUuidAndDatacenters(final String uuid, final List<Datacenter> dcList) throws DatastoreServiceException {
		try{
			return gr.getSingleByAttribute(Datastore.class, null, "datacenter", dcList, "uuid", uuid);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public Datastore getByUrlAndDatacenters(final String url, final List<Datacenter> dcList) throws DatastoreServiceException {
		try{
			return gr.getSingleByAttribute(Datastore.class, null, "datacenter", dcList, "url", url);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public Datastore getByMorIdAndDatacenter(final String morId, final Datacenter dc) throws DatastoreServiceException{
		try{
			return gr.getSingleByAttribute(Datastore.class, null, "datacenter", dc, "morId", morId);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public List<Datastore> getByDatastoreCluster(DatastoreCluster datastoreCluster) throws DatastoreServiceException {
		try{
			return gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", datastoreCluster);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}
	
	@Transactional(readOnly=true)
	public Collection<Datastore> getByDi(DiscoveryItem di, final String morId) throws DatastoreServiceException{
		try{
			di = gr.reattach(di);
			List<Datastore> list = gr.getMultipleByAttribute(Datastore.class, null, "morId", morId);
			
			// validate if datastore is with correct discovery item				
			Iterator<Datastore> iterator = list.iterator();
			while(iterator.hasNext()){
				Datastore ds = iterator.next();
				if( !ds.isSameDiscoveryItem(di) ){
					iterator.remove();
				}
			}
			
			return list;
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}
	
	@Transactional(readOnly=true)
	public List<Datastore> getByDi(DiscoveryItem di) throws DatastoreServiceException{
		try{
			di = gr.reattach(di);
			List<Datastore> list = gr.getAll(Datastore.class);
			
			// validate if datastore is with correct discovery item				
			Iterator<Datastore> iterator = list.iterator();
			while(iterator.hasNext()){
				Datastore ds = iterator.next();
				if( !ds.isSameDiscoveryItem(di) ){
					iterator.remove();
				}
			}
			
			return list;
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * Ordered by Restriction.NAME_ASC_CI.
	 */
	public Collection<Datastore> getTopLevel(Datacenter dc) throws DatastoreServiceException {
		try{
			return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "datacenter", dc);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public void remove(Collection<Datastore> datastores) throws DatastoreServiceException {
		try{
			gr.remove(datastores);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public void remove(Datastore datastore) throws DatastoreServiceException {
		try{
			gr.remove(datastore);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * Deletes through a single resolver call by attribute, without loading entities here.
	 */
	public void removeAllByDatacenter(Datacenter dc) throws DatastoreServiceException {
		try{
			gr.removeByAttribute(Datastore.class, null, "datacenter", dc);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	public List<Datastore> getAll() throws DatastoreServiceException {
		try{
			return gr.getAll(Datastore.class);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}
	
	/**
	 * All persistence and entity reattachment in this class go through this resolver.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Takes the disk name of the only extent and keeps what follows the first dot, for example
	 * "naa.XYZ" gives "XYZ". Non-VMFS info, a missing volume, or zero or several extents return
	 * null.
	 */
	public String getStorageDeviceUuid(final DatastoreInfo datastoreInfo) {
		String volumeUuid = null;
		if (datastoreInfo instanceof VmfsDatastoreInfo) {
			final VmfsDatastoreInfo vmfsDatastoreInfo = (VmfsDatastoreInfo) datastoreInfo;
			final HostVmfsVolume vmfs = vmfsDatastoreInfo.getVmfs();
			if (vmfs != null && vmfs.getExtent() != null && vmfs.getExtent().length == 1) {
				final String diskName = vmfs.getExtent()[0].getDiskName();
				if (diskName != null) {
					volumeUuid = org.apache.commons.lang3.StringUtils.substringAfter(diskName, ".");
				}
			}

		}
		return volumeUuid;
	}

	@Transactional(readOnly = true)
	public Datastore getById(final Long id) throws DatastoreServiceException {
		try {
			Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, "id", id);
			gr.initialize(datastore.getDiscoveryItem());
			return datastore;
		} catch (final Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * Finds the device path of the snapshot volume on the given host, resignatures it and returns
	 * the new datastore's managed-object id and name. si stays null if the connection could not be
	 * created, so logout runs only for an opened connection, on success or failure.
	 */
	public Pair<String, String> reSignatureSnapshotDatastore(VmwareDiscoveryItem di, final String hostMorId, String snapshotVolumeUuid) throws DatastoreServiceException {
		ServiceInstance si = null;
		try {
			alerter.l7info("vmware.services.datastore.resignature.start", snapshotVolumeUuid);
			si = VmwareUtils.createServiceInstance(gr, di);

			HostSystem container = VmwareUtils.createHostSystem(hostMorId, si);
			HostDatastoreSystem datastoreSystem = container.getHostDatastoreSystem();
			HostStorageSystem hostStorageSystem = container.getHostStorageSystem();

			List<String> vmfsDevicePaths = this.getUnresolvedVmfsVolumeDevicePaths(datastoreSystem, hostStorageSystem, snapshotVolumeUuid);
			
			com.vmware.vim25.mo.Datastore snapshotDatastore = resignatureUnresolvedVmfsVolume(datastoreSystem, vmfsDevicePaths, snapshotVolumeUuid);

			return new ImmutablePair<String,String>(snapshotDatastore.getMOR().getVal(), snapshotDatastore.getName());
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}finally {
			if (si != null) {
				si.getServerConnection().logout();
			}
		}
	}

	/**
	 * Runs the resignature task on the given device paths and waits for it. On success it scans
	 * the host's datastores for one whose single-extent disk UUID equals volumeUuid, ignoring
	 * case. Exceptions thrown inside the try are caught by the outer handler and wrapped again.
	 */
	private com.vmware.vim25.mo.Datastore resignatureUnresolvedVmfsVolume(HostDatastoreSystem datastoreSystem, List<String> vmfsDevicePaths, String volumeUuid) throws DatastoreServiceException {
		try {
			
			String[] extentDevicePathArray = new String[vmfsDevicePaths.size()];
			extentDevicePathArray = vmfsDevicePaths.toArray(extentDevicePathArray);

			HostUnresolvedVmfsResignatureSpec resolutionSpec = new HostUnresolvedVmfsResignatureSpec();
			resolutionSpec.setExtentDevicePath(extentDevicePathArray);
			Task task = datastoreSystem.resignatureUnresolvedVmfsVolume_Task(resolutionSpec);
			String result = task.waitForTask();
			if (!"success".equalsIgnoreCase(result)) {
				throw new DatastoreServiceException(Lang.get("vmware.services.datastore.resignature.failed",
						VmwareUtils.getTaskFailureReason(task)));
			}else {
				com.vmware.vim25.mo.Datastore[] datastores = datastoreSystem.getDatastores();
				com.vmware.vim25.mo.Datastore resignatureDatastore = null;
				for (com.vmware.vim25.mo.Datastore ds : datastores) {
					DatastoreInfo datastoreInfo = ds.getInfo();
					String deviceUuid = this.getStorageDeviceUuid(datastoreInfo);
					if (volumeUuid.equalsIgnoreCase(deviceUuid)) {
						resignatureDatastore = ds;
						break;
					}
				}
				if (resignatureDatastore == null) {
					throw new DatastoreServiceException(Lang.get("vmware.services.datastore.resignature.failed3",
							VmwareUtils.getTaskFailureReason(task)));
				}
				alerter.l7info("vmware.services.datastore.resignature.finish", resignatureDatastore.getName(), volumeUuid);
				
				return resignatureDatastore;
			}
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}

	private List<String> getUnresolvedVmfsVolumeDevicePaths(HostDatastoreSystem datastoreSystem, HostStorageSystem hostStorageSystem,
			String volumeUuid) throws DatastoreServiceException {
		try {
			List<String> extentDevicePaths = new ArrayList<String>();
			// The test happens before the increment, so the body sees attempts 1 to 10 and sleeps
			// only from attempt 2 on.
			for (int retryCount = 0; retryCount++ < QUERY_UNRESOLVED_VMFS_VOLUME_MAX_RETRY;) {

				if (retryCount > 1) {
					Utils.sleepPeacefully(QUERY_UNRESOLVED_VMFS_VOLUME_WAIT_FOR_RETRY);
				}

				// Each attempt rescans all host bus adapters before querying, so newly presented
				// volumes can show up.
				hostStorageSystem.rescanAllHba();

				HostUnresolvedVmfsVolume[] volumes = datastoreSystem.queryUnresolvedVmfsVolumes();
				// No unresolved volumes this time; move on to the next attempt.
				if (volumes == null) {
					alerter.l7info("vmware.services.datastore.resignature.vmfs.volume.not.found", volumeUuid, retryCount);
					continue;
				}
				
				// From each volume, at most the first extent whose path contains the UUID is
				// taken, and paths already collected are skipped.
				for (HostUnresolvedVmfsVolume volume : volumes) {
					int totalExtent = volume.getExtent().length;
					for (int i = 0; i < totalExtent; i++) {
						String devicePath = volume.getExtent()[i].getDevicePath();
						alerter.l7info("vmware.services.datastore.resignature.vmfs.volume.info.device", devicePath);
						/** 
						 * devicePath looks like:
						 * /dev/disks/naa.b16a94e8bf96d48880c62cce7a6061a4:1
						 */
						if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(devicePath, volumeUuid)
								&& !extentDevicePaths.contains(devicePath)) {
							extentDevicePaths.add(devicePath);
							break;
						}
					}
				}
				alerter.l7info("vmware.services.datastore.resignature.vmfs.volume.found", volumeUuid, String.join(",", extentDevicePaths));
				
				int totalDevicePath = extentDevicePaths.size();
				// The search stops at the first attempt that finds any path.
				if(totalDevicePath == 0) {
					continue;
				}else {
					break;
				}		
			}
			// if not found single device path, throw exception
			if (extentDevicePaths.size() != 1) {
				throw new DatastoreServiceException(
						Lang.get("vmware.services.datastore.resignature.failed2", volumeUuid, extentDevicePaths.size()));
			}

			return extentDevicePaths;
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}
	
	/**
	 * Returns early, after logging, when the datastore no longer resolves. Otherwise it tries
	 * destroy up to 5 times; failing twice then succeeding gives two warnings and two one-minute
	 * sleeps. After the fifth failure it throws with the last task's reason. The connection is
	 * logged out in finally.
	 */
	public void destroyDatastore(VmwareDiscoveryItem di, final String morId) throws DatastoreServiceException {
		ServiceInstance si = null;
		try{
			alerter.l7info("vmware.services.datastore.destroy.start", morId);
			si = VmwareUtils.createServiceInstance(gr, di);

			com.vmware.vim25.mo.Datastore datastore = VmwareUtils.createDs(morId, si);
			if( Hierarchical.CONDITION.NOT_FOUND == VmwareUtils.resolveCondition(datastore) ){
				alerter.l7info("vmware.services.datastore.destroy.finish2", morId);
				return;
			}
				
			String datastoreName = datastore.getName();
			int retryCount = 0;
			Task task = null;
			String result = null;
			// The loop always runs at least once, so result and task are set before the check
			// after it.
			while(retryCount++ < DESTROY_SNAPSHOT_DATASTORE_MAX_RETRY){
				task = datastore.destroy_Task();
				result = task.waitForTask();
				if( "success".equalsIgnoreCase(result) ){
					break;
				}
				if( retryCount < DESTROY_SNAPSHOT_DATASTORE_MAX_RETRY ){
					alerter.l7warn("vmware.services.datastore.destroy.retry", datastoreName, morId, VmwareUtils.getTaskFailureReason(task), retryCount);
					Utils.sleepPeacefully(DESTROY_SNAPSHOT_DATASTORE_WAIT_FOR_RETRY);
				}
			}
			
			if( !"success".equalsIgnoreCase(result) ){
				throw new DatastoreServiceException(Lang.get("vmware.services.datastore.destroy.failed", datastoreName, morId, VmwareUtils.getTaskFailureReason(task)));
			}
			alerter.l7info("vmware.services.datastore.destroy.finish", datastoreName, morId);
			
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}finally{
			if( si != null ){
				si.getServerConnection().logout();
			}
		}
	}

	/**
	 * Criteria are built as alternating attribute-name and value pairs and joined by disjunction,
	 * so a datastore matching either the datacenters or the clusters is returned, ordered by name.
	 * An empty collection adds no criterion; a null one throws and is wrapped.
	 */
	public List<Datastore> getByAnyOf(final Collection<Datacenter> datacenters, final Collection<DatastoreCluster> datastoreClusters) throws DatastoreServiceException{
		try{
			List<Object> criteria = new ArrayList<>(2);
			if( datacenters.size() > 0 ){
				criteria.add("datacenter");
				criteria.add(datacenters);				
			}
			if( datastoreClusters.size() > 0 ){
				criteria.add("datastoreCluster");
				criteria.add(datastoreClusters);
			}
			return gr.getMultipleByAttribute(Datastore.class, Restriction.asc("name").disjunction(), criteria.toArray());
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}
	
	@Transactional(readOnly=true)
	public Set<String> collectParents(Datastore datastore) throws DatastoreServiceException{
		try{
			Set<String> parents = new HashSet<>();
			datastore = gr.reattach(datastore);
			collectParentsTo(datastore.getDatacenter(), parents);
			collectParentsTo(datastore.getDatastoreCluster(), parents);
			return parents;
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

	/**
	 * Walks getParent up to the root, including the starting item; every item in the chain must be
	 * Identifiable or the cast throws. A null start adds nothing.
	 */
	private void collectParentsTo(Hierarchical item, Set<String> parents) {
		if( item == null ) return;
		do{
			parents.add(InventoryTypeService.toVid((Identifiable) item));
		}while( (item = item.getParent()) != null );
	}

	@Transactional(readOnly=true)
	public Datastore getByVid(String vid) throws DatastoreServiceException {
		try{
			return (Datastore) InventoryUtils.get(gr, vid);
		}catch(Throwable t){
			throw new DatastoreServiceException(t);
		}
	}

}
