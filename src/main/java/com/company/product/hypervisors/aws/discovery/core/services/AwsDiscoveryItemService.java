/*
 * Keeps the stored state, status and alert of AWS discovery items and reads their regions and
 * region-to-item links. setState and setStatus reattach the item, write its StateInfo and then log
 * a localized message. setState also applies pending edits and, when credentials were among them,
 * publishes an AwsDiscoveryItemCredentialChangedEvent carrying the keys as they stand after the
 * edits. Read helpers run in resolver read scopes and initialize lazy associations before
 * returning. Most failures are wrapped in AwsDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.event.AwsDiscoveryItemCredentialChangedEvent;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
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
public class AwsDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Returns items whose stateInfo.status is any of the intermediate statuses; the alias lets the
     * query filter on the nested path.
     */
    @Transactional(readOnly = true)
    public Collection<AwsDiscoveryItem> getInIntermediateStatuses() throws AwsDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(AwsDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets state, resets status to NONE and progress to 0 in one write. For an ok state it also
     * clears the alert, applies edits, resets the change status and, unless preserveAlarms is set,
     * clears alarms. It returns a freshly reattached item.
     */
    public AwsDiscoveryItem setState(final AwsDiscoveryItem di, final Stateful.STATE state, final boolean preserveAlarms) throws AwsDiscoveryItemServiceException {
        try {
            gr.write(() -> {
                AwsDiscoveryItem discoveryItem = gr.reattach(di);
                discoveryItem.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);

                if (state.isOk()) {
                    discoveryItem.getStateInfo().setAlert(null); // clear the alert

                    // Read before applyEditChanges, so the event decision uses the flag as it
                    // stood before the edits are applied.
                    boolean isCredentialChange = discoveryItem.isCredentialChanges();

                    discoveryItem.applyEditChanges();

                    if (isCredentialChange) {
                        AwsDiscoveryItemCredentialChangedEvent event = new AwsDiscoveryItemCredentialChangedEvent(discoveryItem.getId(), discoveryItem.getAccessKey(), discoveryItem.getSecretAccessKey());
                        alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, event);
                    }

                    discoveryItem.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

                    if (!preserveAlarms) {
                        alerter.clearAlarmsForItem(discoveryItem);
                    }
                }

                // Flushed inside the write so the change is stored before the log line and the
                // final reattach.
                gr.saveAndFlush(discoveryItem);
            });

            // The message is logged only after the write succeeds, and the token depends on
            // whether the new state is ok.
            String descriptionToken = state.isOk() ? "aws.services.discovery.item.state.change1" : "aws.services.discovery.item.state.change2";
            alerter.l7info(Options.prefixedBy(di), descriptionToken, state);

            return gr.reattach(di);

        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Skips any write when the item cannot be reattached or already has this status.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(AwsDiscoveryItem di, StateInfo.STATUS status) throws AwsDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);

            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();

                stateInfo.setStatus(status);
                // Only a status other than NONE clears the alert.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);// clear the alert
                }

                // Only the StateInfo is saved, since only it changed.
                gr.saveAndFlush(stateInfo);

                alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.item.status.change", status);
            }

        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Unlike most methods here, resolver failures propagate unwrapped.
     */
    public List<AwsDiscoveryItem> getByAccessKey(String accessKey) {
        return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accessKey", accessKey);
    }

    /**
     * The region list is initialized inside the read scope so the returned collection is usable
     * after it ends.
     */
    public List<String> getRegions(AwsDiscoveryItem di) throws AwsDiscoveryItemServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    AwsDiscoveryItem localDi = gr.reattach(di);
                    gr.initialize(localDi.getRegions());
                    return (T) localDi.getRegions();
                }
            });
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    public AwsDiscoveryItem getDiscoveryItemByRegion(Region region) throws AwsDiscoveryItemServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    Region localRegion = gr.reattach(region);
                    gr.initialize(localRegion.getDiscoveryItem());
                    return (T) localRegion.getDiscoveryItem();
                }
            });
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Converts the numeric id into an inventory vid; an unknown id is ignored without error.
     */
    public void updateLastViewed(Long id) throws AwsDiscoveryItemServiceException {
        try {
            AwsDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }
    /**
     * Returns null, rather than throwing, when the lookup throws.
     */
    public List<AwsDiscoveryItem> getDiscoveryItemByAccountId(String accountId) {
		try {
			return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accountId", accountId);
		} catch (Throwable t) {
			return null;
		}
	}
}
