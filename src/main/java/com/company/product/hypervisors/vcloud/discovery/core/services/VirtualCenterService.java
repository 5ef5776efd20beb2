/*
 * Reads and writes the vCenter records tied to a vCloud discovery item, through the shared
 * GenericResolver. storeVirtualCenterDiscoveryItems runs as one read-write transaction. It
 * reattaches the context's discovery item, then for each entered item finds or creates the record
 * keyed by instance uuid and discovery item, copies the fields over, saves it and logs an info
 * alert. Every failure, including Errors, is wrapped in VcloudDiscoveryServiceException. Because
 * the rollback rule covers any Throwable, a failure on one item undoes the items saved before it
 * in the same call.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.GetCredentialsResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The vCenters attached to a vCloud Director, with the credentials the user gave for them.
 */
@Service("vcloudVirtualCenterService")
public class VirtualCenterService {

    /**
     * What the user interface sends back in place of a stored password it was never shown.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public List<VirtualCenter> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VcloudDiscoveryServiceException {
        try {
            // Returns every vCenter whose discovery item column equals di, ordered by the
            // NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(VirtualCenter.class, Restriction.NAME_ASC_CI, VirtualCenter.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * The credentials stored for the vCenter with the instance uuid; null when none are stored.
     */
    @Transactional(readOnly = true)
    public GetCredentialsResponse getCredentials(@N String instanceUuid) throws VcloudDiscoveryServiceException {
        try {
            // A null uuid returns null without querying.
            if (instanceUuid == null) {
                return null;
            }
            // The query is not narrowed to a discovery item and has no ordering, so when several
            // records share the uuid, the resolver's return order decides which one answers.
            for (VirtualCenter vc : gr.getMultipleByAttribute(VirtualCenter.class, null, VirtualCenter.COLUMN_INSTANCE_UUID, instanceUuid)) {
                // Records without a username are skipped. The first one with a username is
                // returned even when its password is null.
                if (vc.getUsername() != null) {
                    return new GetCredentialsResponse(vc.getUsername(), vc.getPassword());
                }
            }
            return null;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Stores the vCenters the user has entered for the discovery item, matched to the stored ones
     * by instance uuid. A masked password keeps the stored one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void storeVirtualCenterDiscoveryItems(List<VirtualCenterDiscoveryItem> items, DiscoveryContext context)
            throws VcloudDiscoveryServiceException {
        try {
            // New records and the lookup below use the instance returned by reattach, not the one
            // held in the context.
            VcloudDiscoveryItem di = gr.reattach(context.getVcloudDiscoveryItem());
            // One timestamp serves the whole batch, so every record stored in this call gets the
            // same updated value, and new ones the same added value.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (VirtualCenterDiscoveryItem item : items) {
                // The lookup matches on both uuid and discovery item, so the same instance uuid
                // under another discovery item gets a record of its own.
                VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null,
                        VirtualCenter.COLUMN_INSTANCE_UUID, item.getInstanceUuid(), VirtualCenter.COLUMN_DI, di);
                if (vc == null) {
                    vc = new VirtualCenter()
                            .setInstanceUuid(item.getInstanceUuid())
                            .setDiscoveryItem(di)
                            .setAdded(now);
                }
                // A null name falls back to the host. An item with name null and host "vc1" is
                // stored with name "vc1".
                vc.setName(item.getName() != null ? item.getName() : item.getHost())
                        .setHost(item.getHost())
                        .setVcloudUuid(item.getVcloudUuid())
                        .setUsername(item.getUsername())
                        .setEnabled(Boolean.TRUE.equals(item.getEnabled()))
                        .setVcloudDirector(context.getVcloudDirector())
                        .setUpdated(now);
                // A null or masked password keeps whatever is stored. On a newly created record
                // that means the password stays unset.
                if (item.getPassword() != null && !FAKE_PASSWORD.equals(item.getPassword())) {
                    vc.setPassword(item.getPassword());
                }
                // Storing always resets the condition to NORMAL, whatever it was before.
                vc.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(vc);
                alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.found.vc", vc.getName(), vc.getHost(), vc.getEnabled());
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }
}
