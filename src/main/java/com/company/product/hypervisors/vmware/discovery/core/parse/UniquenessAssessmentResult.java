/*
 * Fields are final and set once in the constructor. The list and map are kept as the passed
 * references, not copied.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.Datacenter;

import java.util.List;
import java.util.Map;

/**
 * Whether the vCenter or host of an item is already recorded, and under which item. existingDi
 * is set only with DUPLICATE_FOUND. It also carries the datacenters the server reports and the
 * standalone hosts to merge, by their managed object id in the vCenter.
 */
public class UniquenessAssessmentResult {

	/**
	 * NOTHING_FOUND means no record was found. MATCH_FOUND means it is recorded under this same
	 * item, or as a vCenter record with no item. DUPLICATE_FOUND means it is recorded under
	 * another item.
	 */
	public enum RESULT {NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND}

	private final RESULT result;
	private final VmwareDiscoveryItem existingDi;
	private final List<Datacenter> datacenters;
	/**
	 * Keyed by the host's managed object id, the same value EsxMergeInfo.getMorId returns. The
	 * detector always passes a map, empty when nothing is to be merged.
	 */
	private final Map<String, EsxMergeInfo> standaloneEsxToMergeMap;

	public UniquenessAssessmentResult(RESULT result, VmwareDiscoveryItem existingDi, List<Datacenter> datacenters,
			Map<String, EsxMergeInfo> standaloneEsxToMergeMap) {
		this.result = result;
		this.existingDi = existingDi;
		this.datacenters = datacenters;
		this.standaloneEsxToMergeMap = standaloneEsxToMergeMap;
	}

	public RESULT getResult() {
		return result;
	}

	public VmwareDiscoveryItem getExistingDi() {
		return existingDi;
	}

	public List<Datacenter> getDatacenters() {
		return datacenters;
	}

	public Map<String, EsxMergeInfo> getStandaloneEsxToMergeMap() {
		return standaloneEsxToMergeMap;
	}
}
