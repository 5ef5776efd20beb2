/*
 * Gives a common way to reach the datacenter of any inventory item.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * An inventory item that lives in one vSphere datacenter.
 */
public interface DatacenterAware {

	Datacenter getDatacenter();
}
