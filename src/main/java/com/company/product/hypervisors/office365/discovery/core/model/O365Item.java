package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Set;

/**
 * An item of a Microsoft 365 account that is backed up: a mailbox, a OneDrive, a site or a team.
 */
public interface O365Item {

    /**
     * The id of the item in Microsoft 365.
     */
    String getGuid();

    /**
     * The users whose licenses the item takes.
     */
    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();
}
