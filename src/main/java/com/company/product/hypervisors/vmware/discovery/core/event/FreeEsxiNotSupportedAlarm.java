/*
 * A persistent event tied to one discovery item. It reuses the generic update-failed title key and
 * pairs it with a description key specific to this case. Both take the type name passed in, not a
 * value read from the item. The item is used only for its id, which ParameterAware exposes.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The item is a free ESXi host and the license does not cover free ESXi. Persistent alarm tied to one discovery item: lParam holds the item id and rParam the
 * discovery item type uuid.
 */
@EventObject(
    uuid = "7483B014A26843DE96182C02333B4358",
    id = "vmware.discovery.item.free.esxi.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static and shared by every instance, with the same value as in the other discovery item
    // alarm.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public FreeEsxiNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        super();
        // The text is built from typeName alone, so two items of the same type produce the same
        // title and description and differ only in lParam.
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.free.esxi.not.supported.text", typeName);
        // The item's only use is here, so a null item fails on this line, after the text has been
        // set.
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
