/*
 * Brings one stored Exchange mailbox record up to date with Microsoft Graph. run chooses a path
 * from the record's owner type. A user mailbox has its mailbox type read and is then fetched as a
 * User; a group mailbox is fetched as a Group. Both fetches use the record's GUID through an
 * ExchangeGraphService that the path opens and closes itself. A found mailbox goes to
 * ExchangeMailboxService.discover with a type group looked up for the record's discovery item, and
 * a missing one is recorded through markAs. A failed fetch or discovery records INACCESSIBLE first
 * and is then rethrown as Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshExchangeMailboxOperation")
public class RefreshExchangeMailboxOperation extends AbstractOffice365DiscoveryOperation {


    /**
     * Its logger goes into each LoggerInfo built here as the second argument, beside the logger
     * and exception logger of the inherited alerter.
     */
    @Autowired @Qualifier("AlerterDump")
    protected Alerter alerterDump;


    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    /**
     * Owner types other than USER and GROUP fall to default and leave the record untouched. An
     * Office365DiscoveryServiceException from either path passes through unchanged, so it is not
     * wrapped twice. Any other Throwable is wrapped once, including the NullPointerException that
     * switching on a null owner type throws.
     */
    public void run(RefreshExchangeMailboxRequest request) throws Office365DiscoveryServiceException {
        try {
            switch (request.getExchangeMailbox().getOwnerType()) {
                case USER   : refreshUserMailBox(request);  break;
                case GROUP  : refreshGroupMailBox(request); break;
                default: break;
            }
        } catch (Office365DiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The given instance goes to gr.reattach inside the gr.write callback, and only the object
     * that call returns is changed. Callers can therefore pass either the request's instance or
     * one already returned by gr.reattach. The updated time is read when the write runs, not when
     * the refresh began.
     */
    private void markAs(ExchangeMailbox exchangeMailbox, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            ExchangeMailbox mbLocal = gr.reattach(exchangeMailbox);
            mbLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCondition(condition);
        });
    }

    private void refreshUserMailBox(RefreshExchangeMailboxRequest request) throws Exception {
        ExchangeMailbox mb = gr.reattach(request.getExchangeMailbox());
        Hierarchical.CONDITION condition;
        // Built on every call, so the debug-mode setting is read again for each refresh.
        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode()
        );
        // The bare blocks only narrow the scope of the Graph results. mailboxType and condition
        // are assigned inside the try-with-resources and read after it has closed.
        ExchangeMailbox.MAILBOX_TYPE mailboxType; {
            User mailbox = null; {
                String mailboxTypeString; {
                    // the graph service is closed as soon as the mailbox has been read
                    try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mb, loggerInfo)) {
                        // This call and fromValue sit outside the inner try. If either throws, the
                        // record is not marked, and the exception leaves the method for run to
                        // wrap.
                        mailboxTypeString = exchangeGraphService.getMailboxType(mb.getGuid());
                        mailboxType = ExchangeMailbox.MAILBOX_TYPE.fromValue(mailboxTypeString);
                        try {
                            mailbox = exchangeGraphService.getUserById(mb.getGuid());
                            // A null User gives NOT_FOUND, and only a non-null one goes on to
                            // discovery.
                            condition = (mailbox != null ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.NOT_FOUND);
                        } catch (Throwable t) {
                            // The condition is written before rethrowing, so the stored record
                            // shows the failure while the caller still receives the exception.
                            markAs(request.getExchangeMailbox(), Hierarchical.CONDITION.INACCESSIBLE);
                            throw new Office365DiscoveryServiceException(t);
                        }
                    }
                }
            }
            // The Graph service is already closed here, and the discover request carries only the
            // fetched User, not the service.
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DateTime timestamp = DatetimeUtils.getCurrentDatetime();
                    Office365DiscoveryItem di = gr.reattach(mb.getDiscoveryItem());
                    // Both type groups are looked up even though the ternary below uses only one
                    // of them.
                    Office365TypeGroup
                            typeGroupUser  = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_MAILBOX),
                            typeGroupOther = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.OTHER_MAILBOX);
                    DiscoverMailboxRequest
                            mailboxDiscoverRequest = new DiscoverMailboxRequest(
                            mailbox,                                            // Microsoft User
                            mailboxType,                                        // MAILBOX_TYPE mailboxType
                            (mailboxType == ExchangeMailbox.MAILBOX_TYPE.SHARED
                             ? typeGroupOther : typeGroupUser),                 // Office365TypeGroup typeGroup
                            di,                                                 // Office365DiscoveryItem discoveryItem
                            timestamp                                           // DateTime timestamp
                    );
                    // A failure in discover or in the type-group lookups above lands in the catch
                    // below, marks the request's instance INACCESSIBLE and is rethrown wrapped.
                    exchangeMailboxService.discover(mailboxDiscoverRequest);
                } catch (Throwable t) {
                    markAs(request.getExchangeMailbox(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new Office365DiscoveryServiceException(t);
                }
            } else {
                // Reached only with NOT_FOUND, because the fetch either sets NORMAL or NOT_FOUND
                // or throws. That condition is recorded on the reattached instance without
                // throwing.
                markAs(mb, condition);
            }
        }
    }

    /**
     * Follows the same flow as refreshUserMailBox, but without a mailbox-type lookup. The Group is
     * fetched by GUID, and every found group uses the GROUP_MAILBOX type group.
     */
    private void refreshGroupMailBox(RefreshExchangeMailboxRequest request) throws Exception {
        ExchangeMailbox mb = gr.reattach(request.getExchangeMailbox());
        Hierarchical.CONDITION condition;
        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode()
        );
        Group mailbox = null; {
            // If creating the service throws, nothing is marked and run wraps the exception. The
            // service closes when this block ends, before discovery runs below.
            try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mb, loggerInfo)) {
                try {
                    mailbox = exchangeGraphService.getGroupById(mb.getGuid());
                    condition = (mailbox != null ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.NOT_FOUND);
                } catch (Throwable t) {
                    markAs(request.getExchangeMailbox(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new Office365DiscoveryServiceException(t);
                }
            }
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DateTime timestamp = DatetimeUtils.getCurrentDatetime();
                    Office365DiscoveryItem di = gr.reattach(mb.getDiscoveryItem());
                    Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_MAILBOX);
                    DiscoverGroupMailboxRequest
                            mailboxDiscoverRequest = new DiscoverGroupMailboxRequest(
                            mailbox,            // Microsoft Group mailbox
                            typeGroup,          // Office365TypeGroup typeGroup
                            di,                 // Office365DiscoveryItem discoveryItem
                            timestamp           // DateTime timestamp
                    );
                    // Runs after the Graph service has closed. A failure here marks the request's
                    // instance INACCESSIBLE and is rethrown wrapped.
                    exchangeMailboxService.discover(mailboxDiscoverRequest);
                } catch (Throwable t) {
                    markAs(request.getExchangeMailbox(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new Office365DiscoveryServiceException(t);
                }
            } else {
                markAs(mb, condition);
            }
        }
    }
}
