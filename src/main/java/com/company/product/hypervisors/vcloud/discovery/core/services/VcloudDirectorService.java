/*
 * Reads the director row of a discovery item and creates it lazily. The lookup runs first. A new
 * row is built only when none exists and the reattached item's status is UPDATING; the director is
 * then contacted for its API version, and the row is saved under the item's host as its name.
 * Because the name is the host at creation time, the uniqueness check can later spot an item whose
 * host has changed.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The vCloud Director behind a discovery item. Each discovery item has one; the discovery records
 * it the first time it asks for it (the item is updating then), with the API version the director
 * offers then. Other callers get what is stored: null before the first discovery.
 */
@Service
public class VcloudDirectorService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VcloudDirector getWithDiscoveryItem(VcloudDiscoveryItem di) throws VcloudDirectorServiceException {
        try {
            // The query uses the caller's di before reattaching; if reattach then returns null,
            // the method returns whatever this lookup found.
            VcloudDirector vcloudDirector = gr.getSingleByAttribute(VcloudDirector.class, null, "discoveryItem", di);
            VcloudDiscoveryItem localDi = gr.reattach(di);
            // All three conditions must hold; outside an update, an item without a director gets
            // null, and nothing is written and no connection is made.
            if (vcloudDirector == null && localDi != null && localDi.getStateInfo().getStatus() == StateInfo.STATUS.UPDATING) {
                DateTime now = DatetimeUtils.getCurrentDatetime();
                vcloudDirector = new VcloudDirector()
                        .setName(localDi.getHost())
                        .setApiVersion(readApiVersion(localDi))
                        .setAdded(now)
                        .setUpdated(now)
                        .setDiscoveryItem(localDi);
                vcloudDirector = gr.save(vcloudDirector);
                alerter.l7info(Options.prefixedBy(localDi), "vcloud.services.discovery.director.added", vcloudDirector.getName(),
                        vcloudDirector.getApiVersion());
            }
            return vcloudDirector;
        } catch (Throwable t) {
            throw new VcloudDirectorServiceException(t);
        }
    }

    /**
     * The newest API version both the director and this client speak; the director is asked
     * without logging in.
     */
    private static String readApiVersion(VcloudDiscoveryItem di) throws Exception {
        // Connects to the item's host and port; try-with-resources closes the connection even when
        // negotiation throws.
        try (VcloudConnection connection = new VcloudConnection(di.getHost(), di.getPort())) {
            return connection.negotiateVersion();
        }
    }
}
