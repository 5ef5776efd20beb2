/*
 * Builds the agent-upgrade alarm for a discovery item from the item alone. The item's type selects
 * one of two pairs of title and description keys, and the item's id is stored for getLParam after
 * the branch. getRParam returns the HYPERV_DISCOVERY_ITEM type uuid shared by all instances.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item. Its title and description keys depend on the item's
 * type, and neither title takes arguments.
 */
@EventObject(uuid = "4028F381565B745401565B7454EHV123", id = "hyperv.discovery.item.physical.agent.cannot.be.upgraded", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervPhysicalAgentCannotBeUpgradedAlarm extends AbstractEvent implements ParameterAware {

    // Assigned after the if/else, so it is set on either path; only the constructor writes it.
    private Long lParam;
    // Static, so all instances share the HYPERV_DISCOVERY_ITEM type uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // Unlike most sibling alarms this takes no typeName. di must not be null, because its type,
    // name and id are all read.
    public HypervPhysicalAgentCannotBeUpgradedAlarm(HypervDiscoveryItem di) {

        // equals is called on getType(), so a null type throws. Every non-HOST type takes the
        // cluster keys. The description uses the item's name, not its host.
        if (di.getType().equals(HypervDiscoveryItem.TYPE.HOST)) {
            setL7Title("hyperv.event.di.update.mt.host.agent.detected.title");
            setL7Description("hyperv.event.di.update.mt.host.agent.detected.text", di.getName());
        } else {
            setL7Title("hyperv.event.di.update.mt.cluster.agent.detected.title");
            setL7Description("hyperv.event.di.update.mt.cluster.agent.detected.text", di.getName());
        }
        // Example: an item of type HOST gets the host title and text keys, any other type gets the
        // cluster keys; either way its id is copied here last.
        lParam = di.getId();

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
