/*
 * Builds the host-has-no-cluster-info alarm for a discovery item. typeName fills the failed-update
 * title and the item's id is kept for getLParam. getRParam gives the HYPERV_DISCOVERY_ITEM type
 * uuid shared by all instances, and the pair comes back through ParameterAware.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persisted alarm tied to one discovery item. It shares the failed-update title and puts the
 * item's host into description text4.
 */
@EventObject(uuid = "4028F381565B745441565B78D51HV002", id = "hyperv.discovery.item.host.has.no.cluster.info", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class HypervHostHasNoClusterInfoAlarm extends AbstractEvent implements ParameterAware {

    // Set only in the constructor and never reassigned.
    private Long lParam;
    // Static, so all instances share the HYPERV_DISCOVERY_ITEM type uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because both its host and its id are read here.
    public HypervHostHasNoClusterInfoAlarm(HypervDiscoveryItem di,String typeName) {

        // Same title key as the cannot-connect and access-denied alarms, so in text only the
        // description tells these alarms apart; their EventObject id and uuid also differ.
        setL7Title("hyperv.event.di.update.failed.title",typeName);
        setL7Description("hyperv.event.di.update.failed.text4",di.getHost());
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
