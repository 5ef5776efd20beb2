/*
 * Describes a hypervisor host: its addresses and connection port, socket and core counts, last
 * update time, disk mount credential and licensing identifier.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

/**
 * A hypervisor host.
 */
public interface VirtualHost extends Identifiable, IdentifiableUuid, Hierarchical, HypervisorTypeAware {

    /**
     * The host's addresses, the first being the one to connect to.
     */
    String[] getAddresses();

    /**
     * Boxed, so the port may be null.
     */
    Integer getConnectionPort();

    /**
     * Socket and core counts are boxed Integers, so either may be null.
     */
    Integer getSocketCount();

    Integer getCoreCount();

    DateTime getUpdated();

    HostMountCredential getHostMountCredential();

    LicensedUnitIdentifier getLicensedUnitIdentifier();
}
