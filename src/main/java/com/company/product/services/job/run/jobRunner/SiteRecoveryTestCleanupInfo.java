/*
 * Records, per identifier, the first observed power state, replication state, protective snapshot,
 * custom state, target vid, RTR job and attach state, plus a list of VM vids to destroy. Every
 * account method writes only when its key or list entry is absent. Calling it again for the same
 * key changes nothing, whatever value is passed. The getters hand out the live maps and list
 * rather than copies. Readers therefore see exactly what was recorded, and any change they make is
 * also seen by later account calls.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * helper class for keeping hold of site recovery test cleanup info.
 * Each value is recorded only the first time it is accounted for a given key.
 */
public class SiteRecoveryTestCleanupInfo {
	/**
	 * Holds one flag per VM vid: true when accountPowerOn came first for that vid, false when
	 * accountPowerOff did; a later call with the opposite value is ignored.
	 */
	private Map<String, Boolean> vmVidTargetPowerStateMap = new HashMap<String, Boolean>();
	private Map<String, VirtualMachine.REPLICATION_STATE> vmVidTargetReplicationStateMap = new HashMap<String, VirtualMachine.REPLICATION_STATE>();
	private Map<String, String> vmVidProtectiveSnapshotMap = new HashMap<String, String>();
	/**
	 * Stores the caller's array reference as given; the bytes are not copied, so later changes to
	 * that array show up in this map.
	 */
	private Map<String, byte[]> sourceObjectVidCustomStateMap = new HashMap<String, byte[]>();
	private Map<String, String> sourceObjectVidTargetVidMap = new HashMap<String, String>();
	private Map<String, String> sourceObjectVidTargetAmiVidMap = new HashMap<String, String>();
	/**
	 * A list rather than a set, so the order of first accountDestroyVm calls is kept; duplicates
	 * are kept out by a contains check that scans the whole list.
	 */
	private List<String> destroyVmVidList = new ArrayList<String>();
	private Map<String, Boolean> brVidTargetAttachStateMap = new HashMap<String, Boolean>();
	private Map<String/* hostVid */, String /* isolationNetworkUuid */> hostVidIsolatedNetworkUuidMap = new HashMap<String, String>();
	private Map<String, Job> vmVidRtrJobUpdatedMap = new HashMap<>();
	/**
	 * Keyed by the JobObject itself, so matching relies on JobObject's equals and hashCode; the
	 * vid list is stored by reference.
	 */
	private Map<JobObject, List<String>> vmVidRtrJobObjectMap = new HashMap<>();

	/**
	 * For example, accountRtrJob("v1", jobA) followed by accountRtrJob("v1", jobB) leaves jobA
	 * mapped to "v1".
	 */
	public void accountRtrJob(String vmVid, Job job) {
		if (!vmVidRtrJobUpdatedMap.containsKey(vmVid)) {
			vmVidRtrJobUpdatedMap.put(vmVid, job);
		}
	}

	public void accountRtrJobObject(JobObject jorItem, List<String> journalBrsVids) {
		if (!vmVidRtrJobObjectMap.containsKey(jorItem)) {
			vmVidRtrJobObjectMap.put(jorItem, journalBrsVids);
		}
	}

	public void accountPowerOn(String vmVid) {
		accountPowerState(vmVid, true);
	}

	public void accountPowerOff(String vmVid) {
		accountPowerState(vmVid, false);
	}

	private void accountPowerState(String vmVid, boolean value) {
		if (!vmVidTargetPowerStateMap.containsKey(vmVid)) {
			vmVidTargetPowerStateMap.put(vmVid, value);
		}
	}

	public void accountCustomState(String vid, byte[] value) {
		if (!sourceObjectVidCustomStateMap.containsKey(vid)) {
			sourceObjectVidCustomStateMap.put(vid, value);
		}
	}

	public void accountTargetVid(String sourceVid, String tempVmVid) {
		if (!sourceObjectVidTargetVidMap.containsKey(sourceVid)) {
			sourceObjectVidTargetVidMap.put(sourceVid, tempVmVid);
		}
	}

	public void accountReplicationState(String vmVid, VirtualMachine.REPLICATION_STATE value) {
		if (!vmVidTargetReplicationStateMap.containsKey(vmVid)) {
			vmVidTargetReplicationStateMap.put(vmVid, value);
		}
	}

	public void accountProtectiveSnapshot(String vmVid, String protectiveSnapshot) {
		if (!vmVidProtectiveSnapshotMap.containsKey(vmVid)) {
			vmVidProtectiveSnapshotMap.put(vmVid, protectiveSnapshot);
		}
	}

	public void accountDestroyVm(String vmVid) {
		if (!destroyVmVidList.contains(vmVid)) {
			destroyVmVidList.add(vmVid);
		}
	}

	public void accountBrAttach(String brVid) {
		accountBrAttachState(brVid, true);
	}

	public void accountBrDetach(String brVid) {
		accountBrAttachState(brVid, false);
	}

	/**
	 * Same first-write rule as the power state: accountBrAttach then accountBrDetach for one vid
	 * leaves true.
	 */
	private void accountBrAttachState(String brVid, boolean value) {
		if (!brVidTargetAttachStateMap.containsKey(brVid)) {
			brVidTargetAttachStateMap.put(brVid, value);
		}
	}

	public void accountIsolatedNetwork(String hostVid, String networkUuid) {
		if (!hostVidIsolatedNetworkUuidMap.containsKey(hostVid)) {
			hostVidIsolatedNetworkUuidMap.put(hostVid, networkUuid);
		}
	}

	/**
	 * Returns null both when the host was never accounted and when null was stored for it; the
	 * result is the same as a plain get.
	 */
	public String getIsolatedNetwork(String hostVid) {
		if (hostVidIsolatedNetworkUuidMap.containsKey(hostVid)) {
			return hostVidIsolatedNetworkUuidMap.get(hostVid);
		} else {
			return null;
		}
	}

	public String getProtectiveSnapshot(String vmVid) {
		if (vmVidProtectiveSnapshotMap.containsKey(vmVid)) {
			return vmVidProtectiveSnapshotMap.get(vmVid);
		} else {
			return null;
		}
	}

	/**
	 * Unions the keys of the three source-object maps into a new set, so a vid present in several
	 * maps appears once and changing the result does not affect this object.
	 */
	public Set<String> getAllSourceObjectVid() {
		Set<String> result = new HashSet<String>();
		result.addAll(sourceObjectVidCustomStateMap.keySet());
		result.addAll(sourceObjectVidTargetVidMap.keySet());
		result.addAll(sourceObjectVidTargetAmiVidMap.keySet());
		return result;
	}

	/**
	 * Gathers VM vids from the power-state, replication-state and snapshot maps only; vids known
	 * only from the destroy list or the RTR job map are not included.
	 */
	public Set<String> getAllVmVid() {
		Set<String> result = new HashSet<String>();
		result.addAll(vmVidTargetPowerStateMap.keySet());
		result.addAll(vmVidTargetReplicationStateMap.keySet());
		result.addAll(vmVidProtectiveSnapshotMap.keySet());
		return result;
	}

	/**
	 * Returns the field itself, as do the other getters, so puts made through it bypass the
	 * first-write rule of the account methods.
	 */
	public Map<String, Boolean> getVmVidTargetPowerStateMap() {
		return vmVidTargetPowerStateMap;
	}

	public Map<String, VirtualMachine.REPLICATION_STATE> getVmVidTargetReplicationStateMap() {
		return vmVidTargetReplicationStateMap;
	}

	public Map<String, String> getVmVidProtectiveSnapshotMap() {
		return vmVidProtectiveSnapshotMap;
	}

	public Map<String, byte[]> getSourceObjectVidCustomStateMap() {
		return sourceObjectVidCustomStateMap;
	}

	public Map<String, String> getSourceObjectVidTargetVidMap() {
		return sourceObjectVidTargetVidMap;
	}

	public List<String> getDestroyVmVidList() {
		return destroyVmVidList;
	}

	public Map<String, Boolean> getBrVidTargetAttachStateMap() {
		return brVidTargetAttachStateMap;
	}

	public Map<String, String> getHostVidIsolatedNetworkUuidMap() {
		return hostVidIsolatedNetworkUuidMap;
	}

	/** get the map of RTR jobs keyed by VM vid */
	public Map<String, Job> getVmVidRtrJobUpdatedMap() {
		return vmVidRtrJobUpdatedMap;
	}

	/** get the map of RTR job objects and their associated journal vids */
	public Map<JobObject, List<String>> getVmVidRtrJobObjectMap() {
		return vmVidRtrJobObjectMap;
	}
}
