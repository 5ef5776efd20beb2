/*
 * Alarm event tied to one VmwareDiscoveryItem and kept rather than transient, whose title and
 * description come from localization keys filled with the item's host and a type name. lParam is
 * the item's id and rParam the discovery-item type uuid shared by all instances, so together they
 * point at the item.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EEF3D922965013D93053FBA0275",
    id = "vmware.discovery.item.confirm.to.proceed",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.WARNING})
public class VmwareConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because both its host and its id are read here; typeName appears in the
    // title and the description, where it is followed by two fixed literal arguments.
    public VmwareConfirmToProceedAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        setL7Title("vmware.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        setL7Description("vmware.event.di.update.confirm.to.proceed.text", typeName, "5.5", "9.0.0");
        this.lParam = di.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
