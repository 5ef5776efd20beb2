/*
 * Discovers the SharePoint sites of an Office 365 discovery item through the Graph service, stores
 * each one as a SharePoint record, and offers queries over the stored records. discoverRootSite
 * runs discover on the root site and then walks the sub-sites depth-first with
 * discoverSharePointSubSites, passing the root as topLevelSite and the current site as parentSite.
 * discover finds the existing record by guid and takes an exclusive lock, either on that record or
 * on a key built from the site id and item id. It then fills in the fields, may collect members,
 * saves inside gr.write and releases the lock in finally. An optional stop listener is checked
 * between sites, and the query methods wrap every failure in Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverSharePointRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.progress.StopListener;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static com.company.product.services.core.dao.Restriction.NAME_ASC_CI;
import static com.company.product.services.core.model.Hierarchical.CONDITION.INACCESSIBLE;
import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;
import static com.company.product.services.core.model.Hierarchical.CONDITION.NOT_FOUND;
import static com.company.product.services.settings.core.GlobalSettingsService.isDebugMode;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.DISCOVER;
import static com.company.product.services.util.lock.model.LockRequest.exclusive;
import static com.company.product.services.util.logging.Options.prefixedBy;

/**
 * Spring singleton, so its injected collaborators are shared by every discovery run that calls it.
 */
@Service
public class SharePointService {
    @Autowired
    private @Qualifier("AlerterDiscovery") Alerter alerter;
    /**
     * Used only in debug mode, to dump the raw Graph Site object before a site is discovered.
     */
    @Autowired
    private @Qualifier("AlerterDump") Alerter alerterDump;
    /**
     * Resolver used for every lookup, count, sum and save in this class; discover saves through
     * its write block.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    /**
     * Every lock taken by discover uses this single owner, for both existing records and new
     * sites.
     */
    private final static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 SharePoint service");

    /**
     * Discovers the root site first; its sub-sites are walked only when the root comes back with a
     * NORMAL condition. Returns null when the root has no name or id, when it is a duplicate, when
     * it is a new site that no longer exists, or when the stop listener fires during the sub-site
     * walk.
     */
    public SharePoint discoverRootSite(DiscoverRootSharePointRequest request) throws ExchangeGraphServiceException, Office365DiscoveryServiceException {
        Office365DiscoveryItem di = request.getDi();
        Office365TypeGroup typeGroup = request.getTypeGroup();
        Site rootSite = request.getRootSite();
        GetSharePointsResponse getSharePointsResponse = request.getGetSharePointsResponse();
        boolean hasGetSharePointsResponse = getSharePointsResponse != null;
        ExchangeGraphService exchangeGraphService = request.getExchangeGraphService();
        // Without a GetSharePointsResponse, an empty map is passed on, so member collection gets
        // no per-domain SharePoint Online services.
        Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = hasGetSharePointsResponse ?
            getSharePointsResponse.getDomainSharePointOnlineServiceMap() : new HashMap<>();

        // The two null arguments are topLevelSite and parentSite, so the root record is stored
        // with neither set; the top-level queries below rely on that.
        DiscoverSharePointRequest discoverSharePointRequest = new DiscoverSharePointRequest(rootSite, typeGroup, di, exchangeGraphService, domainSharePointOnlineServiceMap,
            null, null, request.getAllLicenceCountingUsers(), request.getMailboxTypeMap(), request.getTimestamp(), request.isOptimizeDiscoveryTime(), request.getOwnerType());
        SharePoint sharePoint = discover(discoverSharePointRequest);
        // For the warning, name is preferred over displayName and webUrl is used only when both
        // are null, which is the reverse of the order discover uses for the stored name.
        if (sharePoint == null) {
            if (rootSite.displayName == null && rootSite.name == null) {
                alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.sharepoint.site", rootSite.webUrl, request.getOwnerType().getValue());
            } else {
                alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.sharepoint.site",
                    rootSite.name == null ? rootSite.displayName : rootSite.name, request.getOwnerType().getValue());
            }
            return sharePoint;
        }
        // Both NOT_FOUND and INACCESSIBLE land here: the record is returned as discover saved it,
        // and its sub-sites are not read.
        if (!sharePoint.getCondition().isNormal()) {
            alerter.l7warn(prefixedBy(di), "office365.services.discovery.inaccessible.sharepoint.site", rootSite.name);
            return sharePoint;
        }

        // Adapts the core progress StopListener into the Graph library's StopListener through a
        // method reference; null means the Graph call cannot be stopped.
        StopListener sl = request.getStopListener() == null ? null : request.getStopListener()::isStopped;
        List<Site> subSites = exchangeGraphService.getSubSitesByParentId(rootSite.id, sl);
        if (CollectionUtils.isEmpty(subSites)) {
            return sharePoint;
        }
        // The root is passed as both the top-level site and the parent for the first level of
        // sub-sites.
        discoverSharePointSubSites(di, subSites, sharePoint, sharePoint, request.getAllLicenceCountingUsers(), request.getMailboxTypeMap(), exchangeGraphService,
            domainSharePointOnlineServiceMap, typeGroup, request.getTimestamp(), request.isOptimizeDiscoveryTime(), request.getOwnerType(), request.getStopListener());
        // A stop during the walk makes the whole call return null, even though the root and any
        // sub-sites already reached were saved.
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            return null;
        }

        return sharePoint;
    }

    /**
     * Builds the Graph host info from the item's tenant, client id and secret; certificate info is
     * loaded only when the auth type is certificate and is null otherwise. The parent's members
     * are passed along with the licence and mailbox-type data, and the result is whatever
     * collectMembersOfSite returns.
     */
    private List<String> getMembers(Site site, Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap,
                                    List<String> allLicenseCountingUsers, Map<String,String> mailboxTypeMap, List<String> membersOfParentSite)
            throws ExchangeGraphServiceException, SharePointOnlineServiceException {
        CertificateInfo certificateInfo = di.getAuthType().isCertificate() ?
            Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid()) : null;
        ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(di.getTenantId(),
            di.getClientId(), di.getClientSecret(), certificateInfo);
        return exchangeGraphService.collectMembersOfSite(site, di.getUsername(), di.getPassword(), exchangeGraphHostInfo, domainSharePointOnlineServiceMap, allLicenseCountingUsers, mailboxTypeMap, membersOfParentSite);
    }

    /**
     * Depth-first recursion: every level passes the same topLevelSite and uses the site just
     * discovered as parentSite. Example: root R has sub-site A, which has B; A is stored with top
     * R and parent R, and B with top R and parent A.
     */
    private void discoverSharePointSubSites(Office365DiscoveryItem di, List<Site> sites, SharePoint topLevelSite, SharePoint parentSite, List<String> allLicenceCountingUsers, Map<String,String> mailboxTypeMap,
                                            ExchangeGraphService exchangeGraphService, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap, Office365TypeGroup typeGroup,
                                            DateTime timestamp, boolean optimizeDiscoveryTime, Office365Constants.OWNER_TYPE ownerType,
                                            com.company.product.services.core.progress.StopListener stopListener)
            throws Office365DiscoveryServiceException {
        try {
            for (Site site : sites) {
                // Checked before each sibling, so a stop ends this level and every enclosing level
                // as the calls unwind.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                DiscoverSharePointRequest discoverSharePointRequest = new DiscoverSharePointRequest(site, typeGroup, di, exchangeGraphService, domainSharePointOnlineServiceMap,
                    topLevelSite, parentSite, allLicenceCountingUsers, mailboxTypeMap, timestamp, optimizeDiscoveryTime, ownerType);
                SharePoint sharePoint = discover(discoverSharePointRequest);
                // Unlike the root path, NOT_FOUND also counts as missing here. An existing record
                // has already been saved by discover with NOT_FOUND before it is skipped.
                if (sharePoint == null || sharePoint.getCondition().isNotFound()) {
                    if (site.name == null && site.displayName == null) {
                        alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.sharepoint.site", site.webUrl, ownerType.getValue());
                    } else {
                        alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.sharepoint.site", site.name == null ? site.displayName : site.name, ownerType.getValue());
                    }
                    continue;
                }
                // An inaccessible site is kept as saved, but its own sub-sites are not visited.
                if (!sharePoint.getCondition().isNormal()) {
                    alerter.l7warn(prefixedBy(di), "office365.services.discovery.inaccessible.sharepoint.site", site.name);
                    continue;
                }
                StopListener sl = stopListener == null ? null : stopListener::isStopped;
                List<Site> subSites = exchangeGraphService.getSubSitesByParentId(site.id, sl);
                if (CollectionUtils.isEmpty(subSites)) {
                    // With nothing to recurse into, the stop listener is checked again so a stop
                    // seen during the sub-site fetch ends the walk instead of moving on to the
                    // next sibling.
                    if (stopListener != null && stopListener.isStopped()) {
                        return;
                    }
                    continue;
                }
                discoverSharePointSubSites(di, subSites, topLevelSite, sharePoint, allLicenceCountingUsers, mailboxTypeMap, exchangeGraphService, domainSharePointOnlineServiceMap, typeGroup, timestamp, optimizeDiscoveryTime,
                    ownerType, stopListener);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns every stored site of the item, root and sub-sites alike, ordered by the NAME_ASC_CI
     * restriction.
     */
    public List<SharePoint> getByDiscoveryItem(Office365DiscoveryItem di)
    throws Office365DiscoveryServiceException{
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Adds a topLevelSite condition with a null value; root records are written with a null
     * topLevelSite by discoverRootSite.
     */
    public List<SharePoint> getTopLevelByDiscoveryItem(Office365DiscoveryItem di)
            throws Office365DiscoveryServiceException{
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                    "discoveryItem", di, "topLevelSite", null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Same as getByDiscoveryItem, but filtered by type group instead of discovery item.
     */
    public List<SharePoint> getByTypeGroup(Office365TypeGroup typeGroup)
    throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                "office365TypeGroup", typeGroup);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Type-group version of getTopLevelByDiscoveryItem, using the same null topLevelSite
     * condition.
     */
    public List<SharePoint> getTopLevelByTypeGroup(Office365TypeGroup typeGroup)
            throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                    "office365TypeGroup", typeGroup, "topLevelSite", null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Counts with no ordering restriction, under the same conditions as getTopLevelByTypeGroup.
     */
    public int getTopLevelCountByTypeGroup(Office365TypeGroup typeGroup)
            throws Office365DiscoveryServiceException {
        try {
            return gr.getInstanceCount(SharePoint.class, null,
                    "office365TypeGroup", typeGroup, "topLevelSite", null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns every record whose topLevelSite is the given site, which covers sub-sites at all
     * depths because discovery passes the same root down the tree.
     */
    public List<SharePoint> getByTopLevelSite(SharePoint topLevelSite)
            throws Office365DiscoveryServiceException{
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                    "topLevelSite", topLevelSite);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns only the direct children of the given site, since parentSite is set to the immediate
     * parent.
     */
    public List<SharePoint> getByParentSite(SharePoint parentSite)
            throws Office365DiscoveryServiceException{
        try {
            return gr.getMultipleByAttribute(SharePoint.class, NAME_ASC_CI,
                    "parentSite", parentSite);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Counts all records of the item, with top-level sites and sub-sites together.
     */
    public int getSharePointCount(Office365DiscoveryItem di)
    throws Office365DiscoveryServiceException {
        try {
            return gr.getInstanceCount(SharePoint.class, null,
                "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Counts only records whose topLevelSite is null, matching getTopLevelByDiscoveryItem.
     */
    public int getTopLevelSharePointCount(Office365DiscoveryItem di)
            throws Office365DiscoveryServiceException {
        try {
            return gr.getInstanceCount(SharePoint.class, null,
                    "discoveryItem", di, "topLevelSite", null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Sums the size attribute over the item's records; discover writes 0 into size on every save.
     */
    public long getSharePointsSize(Office365DiscoveryItem di)
    throws Office365DiscoveryServiceException {
        try {
            return gr.getSum(SharePoint.class, null,
                "size", "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Saves with gr.save directly, not inside the gr.write block that discover uses.
     */
    public void setCondition(SharePoint sharePoint, Hierarchical.CONDITION condition)
            throws Office365DiscoveryServiceException{
        try {
            sharePoint.setCondition(condition);
            gr.save(sharePoint);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns null when the site has no usable name or id, when stored duplicates exist, or when a
     * new site no longer exists in Graph. Otherwise returns the record, saved unless the lock was
     * refused. Every failure is wrapped in Office365DiscoveryServiceException, and the lock is
     * released in finally.
     */
    public SharePoint discover(DiscoverSharePointRequest request)
    throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            Office365DiscoveryItem di = request.getDi();
            ExchangeGraphService exchangeGraphService = request.getExchangeGraphService();
            Site site = request.getSite();
            // displayName is used unless it is null or empty, then name; a site with neither is
            // logged at info level and not stored.
            String displayName = (!StringUtils.isEmpty(site.displayName)) ? site.displayName : site.name;
            if (displayName == null) {
                alerter.l7info(prefixedBy(di), "office365.services.discovery.sharepoint.site.no.name", site.webUrl);
                return null;
            }
            SharePoint topLevelSite = request.getTopLevelSite();
            SharePoint parentSite = request.getParentSite();

            alerter.l7info(prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(site));

            if (isDebugMode()) {
                alerterDump.l7info(prefixedBy(di),
                        "office365.services.discovery.item.start.dump",
                        Office365Utils.getClassName(site), ReflectionToStringBuilder.toString(site, ToStringRecursiveStyle.getInstance()));
            }

            // null means the site has no id or more than one stored record matches; the reason has
            // already been logged.
            List<SharePoint> candidates = getExistingSharePoints(di, site);
            if (candidates == null) {
                return null;
            }
            // Exactly one match reuses the stored record; no match gives a new record with size 0
            // and no id.
            SharePoint sharePoint = (candidates.size() == 1) ? candidates.get(0)
                    : new SharePoint().setSize(0L);

            // An existing record is locked on the entity itself; a new one has no id yet, so it is
            // locked on the site-id/item-id key.
            if (sharePoint.getId() != null) {
                lock = lockService.lock(exclusive(sharePoint, DEFAULT_LOCK_OWNER, true, DISCOVER));
            } else {
                String lockUuid = createLockUuid(di, site);
                LockRequest lockRequest = exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }
            // When the lock is refused, the blocking activity is logged and the candidate is
            // returned unchanged and unsaved; for a new site that is an empty record.
            if (lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(site),
                        Office365Utils.getClassName(site), LockUtils.getBlockingActivity(lock, gr));
                return sharePoint;
            }

            // guid and the added timestamp are set only on first discovery and are kept on later
            // runs.
            if (sharePoint.getId() == null) {
                sharePoint.setGuid(site.id).setAdded(request.getTimestamp());
            }
            sharePoint.setDiscoveryItem(request.getDi()).
                    setOffice365TypeGroup(request.getTypeGroup()).
                    setParentSite(parentSite).
                    setTopLevelSite(topLevelSite).
                    setOwnerType(request.getOwnerType());
            // Existence is checked by guid. A missing new site returns null with nothing saved; a
            // missing stored site is still updated and saved with NOT_FOUND.
            Hierarchical.CONDITION condition = NORMAL;
            if(!exchangeGraphService.isSharePointSiteExist(sharePoint.getGuid())){
                condition = NOT_FOUND;
                //new SP site was deleted
                if(sharePoint.getId() == null) {
                    return null;
                }
            }

            // driveId becomes null when the Site has no drive.
            sharePoint.setName(displayName).
                    setSiteId(site.id).
                    setSiteUrl(site.sharepointIds.siteUrl).
                    setWebId(site.sharepointIds.webId).
                    setDriveId(site.drive != null ? site.drive.id : null);

            // Members are collected only for NORMAL sites when optimizeDiscoveryTime is off;
            // otherwise an existing record keeps the members it already had.
            if(!request.isOptimizeDiscoveryTime() && condition.isNormal()){
                try {
                    List<String> allLicenceCountingUsers = request.getAllLicenceCountingUsers();
                    List<String> members = getMembers(site, di, exchangeGraphService, request.getDomainSharePointOnlineServiceMap(), allLicenceCountingUsers, request.getMailboxTypeMap(),
                        parentSite != null ? parentSite.getMembers() : null);
                    sharePoint.setMembers(members);
                }catch (Throwable t) {
                    // Access denied on a site that was never stored is rethrown, and the outer
                    // catch wraps it, so nothing is saved. Every other failure is logged and the
                    // site is marked INACCESSIBLE.
                    if (SharePointUtils.isAccessDeniedException(t)) {
                        //throw error if sharePoint item is new sharepoint item previously wasn't discovered
                        if(sharePoint.getId() == null) {
                            throw new ExchangeGraphServiceException(t);
                        }
                    }

                    //skip exception and continue discovery
                    alerter.error(t);
                    if (SharePointUtils.isNoFreeSpaceException(t)) {
                        alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.free.space.sharepoint.site", site.name);
                    } else {
                        alerter.l7warn(prefixedBy(di), "office365.services.discovery.unexpected.error", site.name);
                    }

                    condition = INACCESSIBLE;

                    // A connection failure on a record updated less than 60 minutes ago keeps its
                    // previous condition. Example: updated at 10:00 and failing at 10:30 gives
                    // 11:00 after now, so the condition is kept; failing at 11:05 gives
                    // INACCESSIBLE.
                    if(Office365Utils.isConnectionException(t)){
                        if(sharePoint.getId() != null && sharePoint.getUpdated() != null){
                            if(sharePoint.getUpdated().plusMinutes(60).isAfterNow()){
                                condition = sharePoint.getCondition();
                                alerter.l7warn("office365.services.discovery.connection.reset.ignore", condition);
                            }
                        }
                    }

                }
            }

            // Each discovery stamps the run timestamp and the final condition, and resets size to
            // 0.
            sharePoint.setUpdated(request.getTimestamp()).
                    setCondition(condition);
            sharePoint.setSize(0L);

            // The save and the end-of-item log run together inside the resolver's write block.
            gr.write(() -> {
                gr.save(sharePoint);
                alerter.l7info(prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(site), sharePoint.toString());
            });
            return sharePoint;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            // Runs on every path that requested a lock, including a refused lock and the early
            // null returns after locking.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Returns null, after a warning, when the Graph site has no id or when several stored records
     * share it; an empty list means a new site.
     */
    private List<SharePoint> getExistingSharePoints(Office365DiscoveryItem di, Site sharePointSite) {
        if (sharePointSite.id == null || sharePointSite.id.isEmpty()) {
            alerter.l7warn("office365.services.discovery.item.no.id", sharePointSite.name,Office365Utils.getClassName(sharePointSite));
            return null;
        }

        // Matched on both discovery item and guid, so the same site discovered under another item
        // is a separate record.
        List<SharePoint> candidates = 
                gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", di, "guid", sharePointSite.id);
        if (candidates.size() > 1) {
            alerter.l7warn("office365.services.discovery.item.duplicates",
                    Office365Utils.getPluralClassName(sharePointSite), sharePointSite.id);
            return null;
        }
        return candidates;
    }

    //lock key for a site that is not stored yet: site id plus discovery item id
    private String createLockUuid(Office365DiscoveryItem di, Site sharePointSite) {
        // Example: site id "abc" and item id 7 give "abc_7".
        return sharePointSite.id + "_" + di.getId();
    }

    /**
     * Looks up by guid across all discovery items and returns the id of the owning item, or null
     * when no record has that guid.
     */
    public Long detectSourceAccount(String itemGuid)
    throws Office365DiscoveryServiceException {
        try {
            SharePoint item = gr.getSingleByAttribute(SharePoint.class, null, "guid", itemGuid);
            return (item != null) ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Single lookup on the stored siteId, which discover copies from the Graph site id.
     */
    public SharePoint getBySiteId(String siteId)
            throws Office365DiscoveryServiceException{
        try {
            return gr.getSingleByAttribute(SharePoint.class, null,
                    "siteId", siteId);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
