/*
 * Refreshes one stored SharePoint site record and the sub-sites listed under it, using Microsoft
 * Graph. run opens an ExchangeGraphService, checks by GUID that the site exists and fetches it. It
 * picks a type group from the owner type or isPersonalSite and calls
 * SharePointService.discoverRootSite with the service and a timestamp taken just before. Every
 * sub-site of the returned root whose updated time is missing or earlier than that timestamp is
 * then marked through markAs. A missing site is recorded NOT_FOUND, and any failure records
 * INACCESSIBLE on the site before being rethrown as Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Site;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshSharePointOperation")
public class RefreshSharePointOperation extends AbstractOffice365DiscoveryOperation {


    /**
     * Its logger goes into the LoggerInfo as the second argument, beside the inherited alerter's
     * logger and exception logger.
     */
    @Autowired @Qualifier("AlerterDump")
    protected Alerter alerterDump;


    @Autowired
    private SharePointService sharePointService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    public void run(RefreshSharePointRequest request) throws Office365DiscoveryServiceException {
        try {
            SharePoint sharePoint = gr.reattach(request.getSharePoint());
            Hierarchical.CONDITION condition;
            LoggerInfo loggerInfo = new LoggerInfo(
                    alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode()
            );
            Site site = null; {
                // Everything, the sub-site sweep included, stays inside this try-with-resources
                // because discoverRootSite and the sub-site existence checks use the open service.
                try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, sharePoint, loggerInfo)) {
                    // This check sits outside the inner catch. If it throws, the site is not
                    // marked, and the outer catch wraps the exception.
                    if (exchangeGraphService.isSharePointSiteExist(sharePoint.getGuid())) {
                        try {
                            site = exchangeGraphService.getSharePointById(sharePoint.getGuid());
                            condition = Hierarchical.CONDITION.NORMAL;
                        } catch (Throwable t) {
                            // Records the failed fetch before rethrowing. The outer catch passes
                            // the exception on unchanged.
                            markAs(sharePoint, Hierarchical.CONDITION.INACCESSIBLE);
                            throw new Office365DiscoveryServiceException(t);
                        }
                    } else {
                        condition = Hierarchical.CONDITION.NOT_FOUND;
                    }
                    if (condition == Hierarchical.CONDITION.NORMAL) {
                        try {
                            DateTime timestamp = DatetimeUtils.getCurrentDatetime();
                            Office365DiscoveryItem di = gr.reattach(sharePoint.getDiscoveryItem());
                            Office365TypeGroup typeGroup;
                            // Group ownership is tested first, so a group-owned site uses
                            // SHARE_POINT_GROUP whatever isPersonalSite says. Only sites with
                            // other owners are split into personal and non-personal.
                            if (sharePoint.getOwnerType() == Office365Constants.OWNER_TYPE.GROUP) {
                                typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_GROUP);
                            }
                            else if (SharePointUtils.isPersonalSite(site)) {
                                typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL);
                            } else {
                                typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL);
                            }
                            // This refresh passes a null parent, a null spoSessionId and
                            // isScanningSubSites false. A new empty HashMap is built on each call,
                            // so nothing in it carries over between refreshes.
                            DiscoverRootSharePointRequest
                                    discoverRootSharePointRequest = new DiscoverRootSharePointRequest(
                                    di,                                             // Office365DiscoveryItem discoveryItem
                                    typeGroup,                                      // Office365TypeGroup typeGroup
                                    site,                                           // Microsoft Site site (root site)
                                    null,                                           // SharePoint parent
                                    exchangeGraphService,                           // ExchangeGraphService exchangeGraphService
                                    timestamp,                                      // DateTime timestamp
                                    false,                                          // boolean isScanningSubSites
                                    null,                                           // String spoSessionId
                                    sharePoint.getOwnerType(),                      // Office365Constants.OWNER_TYPE ownerType
                                    new HashMap<>(),                                // Map applicationID2Site
                                    request.getStopListener()                       // StopListener stopListener
                            );
                            // scan the root site
                            SharePoint rootSite = sharePointService.discoverRootSite(discoverRootSharePointRequest);
                            // sub-sites not updated by this scan are marked as inaccessible or not found
                            if (rootSite != null) {
                                // A null root skips the sweep. timestamp was taken before
                                // discoverRootSite ran, so a sub-site that discovery updated has
                                // an updated time at or after it.
                                List<SharePoint> subSites = sharePointService.getByTopLevelSite(rootSite);
                                for (SharePoint subSite : subSites) {
                                    // With timestamp at 10:00:00, a sub-site updated at 09:55:00
                                    // compares greater than zero and is marked. One updated at
                                    // 10:00:02, or exactly at 10:00:00, is left alone.
                                    if ((subSite.getUpdated() == null) || (timestamp.compareTo(subSite.getUpdated()) > 0)) {
                                        // Defaults to INACCESSIBLE. Only a sub-site that Graph
                                        // reports as absent gets NOT_FOUND, which costs one
                                        // existence call per stale sub-site.
                                        Hierarchical.CONDITION subSiteCondition = Hierarchical.CONDITION.INACCESSIBLE;
                                        if (!exchangeGraphService.isSharePointSiteExist(subSite.getGuid())) {
                                            subSiteCondition = Hierarchical.CONDITION.NOT_FOUND;
                                        }
                                        // Each sub-site gets its own gr.write, so sub-sites marked
                                        // before a later failure keep their new condition.
                                        markAs(subSite, subSiteCondition);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Also reached when the sweep fails, so the site can end INACCESSIBLE
                            // even after discoverRootSite returned normally.
                            markAs(sharePoint, Hierarchical.CONDITION.INACCESSIBLE);
                            throw new Office365DiscoveryServiceException(t);
                        }
                    } else {
                        // Reached only with NOT_FOUND, recorded without throwing.
                        markAs(sharePoint, condition);
                    }
                }
            }
        } catch (Office365DiscoveryServiceException t) {
            // Passed through unchanged so the inner wrappers are not wrapped a second time; any
            // other Throwable below is wrapped once.
            throw t;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Changes only the object returned by gr.reattach inside the gr.write callback, so it accepts
     * both the root record and sub-sites from getByTopLevelSite. The time is read when the write
     * runs.
     */
    private void markAs(SharePoint sharePoint, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            SharePoint sharePointLocal = gr.reattach(sharePoint);
            sharePointLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
