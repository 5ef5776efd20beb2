/*
 * Changes the status, state and last-viewed time of S3-compatible discovery items and answers read
 * queries about them. State and status changes reattach the item, edit its stateInfo, flush, and
 * then send an info message through the discovery Alerter, inside transactions that roll back on
 * any Throwable. Bucket counting gets the item's regions from S3CompatibleRegionService first.
 * Failures are wrapped in S3CompatibleDiscoveryItemServiceException, except in
 * getByEndpointAndAccessKey, which lets them pass unwrapped.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class S3CompatibleDiscoveryItemService {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    @Transactional(readOnly = true)
    public Collection<S3CompatibleDiscoveryItem> getInIntermediateStatuses() throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The stateInfo alias lets the query use the nested path stateInfo.status. An item
            // matches when its status is any value returned by getIntermediateStates.
            return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}), "stateInfo.status", S3CompatibleStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(S3CompatibleDiscoveryItem di, S3CompatibleStateInfo.STATUS status) throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Nothing is saved or logged when the reattached item is null or already has this
            // status, so repeated calls with the same status log only one change.
            if (di != null && di.getStateInfo().getStatus() != status) {
                S3CompatibleStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Any status other than NONE clears the stored alert; moving to NONE keeps it.
                if (S3CompatibleStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the stateInfo is saved, and it is flushed before the message is sent, so a
                // flush failure reaches the catch with nothing logged.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem setState(S3CompatibleDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);

            // Every state change resets status to NONE and progress to 0, whether the new state is
            // ok or not.
            di.getStateInfo().setState(state).setStatus(S3CompatibleStateInfo.STATUS.NONE).setProgress(0);
            // Only an ok state clears the alert, applies pending edit changes and sets the change
            // status back to NONE. A non-ok state leaves these as they are and keeps the alarms.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            // The message key tells an ok state change apart from a reset to a non-ok state.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), state.isOk() ? "s3compatible.services.discovery.item.state.change" : "s3compatible.services.discovery.item.state.reset", state);

            // Callers should use this returned, reattached instance instead of the one they passed
            // in.
            return di;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public List<S3CompatibleDiscoveryItem> getByEndpointAndAccessKey(String endpoint, String accessKey) {
        // There is no restriction, and the item must match both endpoint and accessKey. Exceptions
        // are not wrapped here.
        return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class, null, "endpoint", endpoint, "accessKey", accessKey);
    }

    public void updateLastViewed(Long id) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The numeric id becomes a typed id for the discovery item type before lookup. An
            // unknown id is ignored without error.
            S3CompatibleDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                // This saves without an explicit flush and without a @Transactional boundary of
                // its own, unlike the state setters.
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public List<String> getRegions(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // Inside gr.readAndReturn the item is reattached, and initialize is called on its
            // regions before they are returned. The unchecked cast hands them back as
            // List<String>.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    S3CompatibleDiscoveryItem localDi = gr.reattach(di);
                    gr.initialize(localDi.getRegions());
                    return (T) localDi.getRegions();
                }
            });
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public int getBucketCount(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // This uses the same region lookup as S3CompatibleBucketService.getByDiscoveryItem but
            // counts with no Restriction, since ordering does not change a count.
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
            return gr.getInstanceCount(S3CompatibleBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }
}
