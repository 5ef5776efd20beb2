/*
 * Brings one stored OneDrive record up to date with Microsoft Graph. run sends only USER-owned
 * drives to refreshUserOneDrive. That path opens an ExchangeGraphService and fetches the owner's
 * User to decide whether the owner's ID goes into a licence-counting exclusion list. It then
 * checks that the owner has a drive and fetches the drive by the record's GUID. The drive goes to
 * OneDriveService.discoverUserOneDrive with the still-open service. refreshGroupOneDrive fetches
 * the drive by owner ID and discovers it after the service closes. Missing drives are recorded
 * NOT_FOUND and failed ones INACCESSIBLE through markAs.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshOneDriveOperation")
public class RefreshOneDriveOperation extends AbstractOffice365DiscoveryOperation {


    /**
     * Its logger goes into each LoggerInfo as the second argument, beside the inherited alerter's
     * logger and exception logger.
     */
    @Autowired @Qualifier("AlerterDump")
    protected Alerter alerterDump;


    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    /**
     * Only USER has a case, so a drive with any other owner type is left as stored.
     * Office365DiscoveryServiceException passes through unchanged. Any other Throwable, such as
     * the NullPointerException from a null owner type, is wrapped once.
     */
    public void run(RefreshOneDriveRequest request) throws Office365DiscoveryServiceException {
        try {
            switch (request.getOneDrive().getOwnerType()) {
                case USER   : refreshUserOneDrive(request);  break;
                default: break;
            }
        } catch (Office365DiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Changes only the object returned by gr.reattach inside the gr.write callback, stamping the
     * current time when the write runs together with the given condition.
     */
    private void markAs(OneDrive oneDrive, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            OneDrive mbLocal = gr.reattach(oneDrive);
            mbLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCondition(condition);
        });
    }

    /**
     * Unlike the mailbox refresh, this path keeps discovery inside the service's
     * try-with-resources and never tracks a separate condition variable.
     */
    private void refreshUserOneDrive(RefreshOneDriveRequest request) throws Exception {
        OneDrive oneDrive = gr.reattach(request.getOneDrive());
        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode()
        );
        // Holds at most one entry, the owner's ID, and only when shouldIgnoreLicenceCounting
        // returns true. It is empty when the check is false or the owner lookup fails.
        List<String> ignoreLicenceCountingUsers = new ArrayList<>(); {
            // Discovery stays inside this block because discoverUserOneDrive is given the open
            // service. Moving it after the block would hand over a closed service.
            try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, oneDrive, loggerInfo)) {
                // get the owner only to check whether it should be ignored for licence counting
                try {
                    User user = exchangeGraphService.getUserById(oneDrive.getOwnerId());
                    if (ExchangeUtils.shouldIgnoreLicenceCounting(user)) {
                        ignoreLicenceCountingUsers.add(oneDrive.getOwnerId());
                    }
                } catch (Throwable t) {
                    // A failed owner lookup is only logged. The refresh carries on with an empty
                    // list instead of failing.
                    alerter.error(t);
                }
                // refresh onedrive
                if (exchangeGraphService.isUserOneDriveExist(oneDrive.getOwnerId())) {
                    // The existence check above uses the owner ID and sits outside this try. If it
                    // throws, nothing is marked and run wraps the exception. The fetch below uses
                    // the record's GUID instead.
                    try {
                        Drive drive = exchangeGraphService.getUserOneDriveById(oneDrive.getGuid());
                        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
                        Office365DiscoveryItem di = gr.reattach(oneDrive.getDiscoveryItem());
                        Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_DRIVE);
                        DiscoverOneDriveRequest
                                oneDriveRequest = new DiscoverOneDriveRequest(
                                drive,                  // Microsoft OneDrive of user
                                typeGroup,              // Office365TypeGroup typeGroup
                                di,                     // Office365DiscoveryItem di
                                timestamp,              // DateTime timestamp,
                                ignoreLicenceCountingUsers      // contains empty list, or (ArrayList with) one-account if her/him is hidden system-account
                        );
                        // A failure in the fetch, the type-group lookup or discovery lands in the
                        // catch. It marks the request's instance INACCESSIBLE and is rethrown
                        // wrapped.
                        oneDriveService.discoverUserOneDrive(exchangeGraphService, oneDriveRequest);
                    } catch (Throwable t) {
                        markAs(request.getOneDrive(), Hierarchical.CONDITION.INACCESSIBLE);
                        throw new Office365DiscoveryServiceException(t);
                    }
                } else {
                    // When the owner has no drive, NOT_FOUND is recorded on the reattached
                    // instance and no exception follows.
                    markAs(oneDrive, Hierarchical.CONDITION.NOT_FOUND);
                }
            }
        }
    }

    /**
     * Follows the mailbox pattern. The drive is fetched by owner ID rather than GUID and the owner
     * check comes after the fetch. Discovery with the GROUP_DRIVE type group runs after the
     * service has closed, since discoverGroupOneDrive is not given it. A failed fetch marks
     * INACCESSIBLE and returns without throwing, unlike the other failure paths.
     */
    private void refreshGroupOneDrive(RefreshOneDriveRequest request) throws Exception {
        OneDrive oneDrive = gr.reattach(request.getOneDrive());
        Hierarchical.CONDITION condition;
        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode()
        );
        Drive drive = null; {
            boolean ignoreLicenceCounting = false;
            List<String> ignoreLicenceCountingUsers = new ArrayList<>();
            try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, oneDrive, loggerInfo)) {
                if (exchangeGraphService.isGroupOneDriveExist(oneDrive.getOwnerId())) {
                    try {
                        drive = exchangeGraphService.getGroupOneDriveById(oneDrive.getOwnerId());
                        // condition is NORMAL only when the fetch returned without throwing; a
                        // missing drive gives NOT_FOUND in the else branch.
                        condition = Hierarchical.CONDITION.NORMAL;
                    } catch (Throwable t) {
                        markAs(request.getOneDrive(), Hierarchical.CONDITION.INACCESSIBLE);
                        return;
                    }
                } else {
                    condition = Hierarchical.CONDITION.NOT_FOUND;
                }
                try {
                    // The owner ID is looked up as a User here as well. A failure is only logged
                    // and leaves the list empty.
                    User user = exchangeGraphService.getUserById(oneDrive.getOwnerId());
                    if (ExchangeUtils.shouldIgnoreLicenceCounting(user)) {
                        ignoreLicenceCountingUsers.add(oneDrive.getOwnerId());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // The service is closed by now. NOT_FOUND skips discovery and is written in the else
            // branch.
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DateTime timestamp = DatetimeUtils.getCurrentDatetime();
                    Office365DiscoveryItem di = gr.reattach(oneDrive.getDiscoveryItem());
                    Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_DRIVE);
                    DiscoverOneDriveRequest
                            oneDriveRequest = new DiscoverOneDriveRequest(
                            drive,                          // Microsoft OneDrive of group
                            typeGroup,                      // Office365TypeGroup typeGroup
                            di,                             // Office365DiscoveryItem di
                            timestamp,                      // DateTime timestamp,
                            ignoreLicenceCountingUsers      // contains empty list, or (ArrayList with) one-account if her/him is hidden system-account
                    );
                    oneDriveService.discoverGroupOneDrive(oneDriveRequest);
                } catch (Throwable t) {
                    markAs(request.getOneDrive(), Hierarchical.CONDITION.INACCESSIBLE);
                    // Marks the request's instance INACCESSIBLE before rethrowing, so the stored
                    // record reflects the failed discovery.
                    throw new Office365DiscoveryServiceException(t);
                }
            } else {
                markAs(oneDrive, condition);
            }
        }
    }
}
