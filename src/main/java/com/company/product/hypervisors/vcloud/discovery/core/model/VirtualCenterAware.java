/*
 * Lets inventory types expose the vCenter whose resources back them.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * An object of the vCloud inventory that lives in the resources of one vCenter attached to the
 * vCloud Director.
 */
public interface VirtualCenterAware {

    VirtualCenter getVirtualCenter();
}
