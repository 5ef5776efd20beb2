/*
 * Both fields are final and set once in the constructor. getMorId and toString read the
 * HostSystem's managed object reference on each call instead of storing it.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.vmware.vim25.mo.HostSystem;

/**
 * A host that was added before as a standalone ESXi item and is now found under a vCenter: the
 * stored host and the host as the vCenter reports it.
 */
public class EsxMergeInfo {

	private final EsxHost esxHost;
	private final HostSystem hostSystem;

	public EsxMergeInfo(EsxHost esxHost, HostSystem hostSystem) {
		this.esxHost = esxHost;
		this.hostSystem = hostSystem;
	}

	public EsxHost getEsxHost() {
		return esxHost;
	}

	public HostSystem getHostSystem() {
		return hostSystem;
	}

	/**
	 * The managed object id of the host in the vCenter.
	 */
	public String getMorId() {
		return hostSystem.getMOR().getVal();
	}

	@Override
	public String toString() {
		// Prints only the stored host's name and the vCenter id, not the whole objects.
		return "EsxMergeInfo{esxHost=" + esxHost.getName() + ", morId=" + getMorId() + '}';
	}
}
