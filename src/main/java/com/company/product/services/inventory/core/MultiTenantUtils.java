/*
 * All the typed isAssigned methods share one test: the item must implement CanAssignToTenant and
 * carry a non-null master tenant vid. The parameter types only document what each caller passes;
 * anything else, including null, gives false.
 */
package com.company.product.services.inventory.core;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Tells whether an inventory item of a tenant is assigned to it by the master: such an item is a
 * copy of a master's item and carries the vid of that item as its master tenant vid.
 */
public final class MultiTenantUtils {

    private MultiTenantUtils() {
    }

    public static boolean isAssignedRepository(BackupRepository br) {
        return isAssigned(br);
    }

    public static boolean isAssignedDiscoveryItem(Object di) {
        return isAssigned(di);
    }

    public static boolean isAssignedTransporter(TransporterHost th) {
        return isAssigned(th);
    }

    public static boolean isAssignedHost(Object host) {
        return isAssigned(host);
    }

    public static boolean isAssignedVirtualMachine(Object vm) {
        return isAssigned(vm);
    }

    public static boolean isAssignedDatastore(Object datastore) {
        return isAssigned(datastore);
    }

    /**
     * True when the master can assign discovery items of the class to tenants.
     */
    public static boolean isDiscoveryItemSupportAssign(Class<?> discoveryItemClass) {
        // Checks the class rather than an instance, so it answers before any item exists. A null
        // class gives false.
        return discoveryItemClass != null && CanAssignToTenant.class.isAssignableFrom(discoveryItemClass);
    }

    private static boolean isAssigned(Object item) {
        // instanceof is false for null, so no separate null check is needed before the cast.
        return item instanceof CanAssignToTenant && ((CanAssignToTenant) item).getMasterTenantVid() != null;
    }
}
