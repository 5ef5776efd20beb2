/*
 * Spring service that reads, counts and saves Office365Group records through the GenericResolver,
 * and wraps every failure in Office365DiscoveryServiceException. The discover method turns one
 * Microsoft Graph Group from a DiscoverGroupRequest into a stored record. It logs the incoming
 * group, skips groups with no id or with more than one stored match, takes an exclusive lock,
 * copies the Graph fields, and saves inside gr.write. Whenever a lock was obtained, the finally
 * block releases it, so callers never unlock anything themselves.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Group;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Office365GroupService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    /**
     * A single static owner is used for every lock this service takes, so the lock service sees
     * all of its discovery locks under one owner.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Group service");

    public List<Office365Group> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Unlike the other lookups here, this one passes the NAME_ASC_CI restriction instead
            // of null. Any failure, runtime errors included, is rethrown as
            // Office365DiscoveryServiceException.
            return gr.getMultipleByAttribute(Office365Group.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public List<Office365Group> getByGuids(List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            // The whole list is passed as the value of the guid attribute, so GenericResolver
            // decides how a list value is matched.
            return gr.getMultipleByAttribute(Office365Group.class, null, "guid", guidList);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public int getGroupCount(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getInstanceCount(Office365Group.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }


    /**
     * The condition is set on the caller's object before saving, so that object keeps the new
     * value even if the save fails.
     */
    public void setCondition(Office365Group group, Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
        try {
            group.setCondition(condition);
            gr.save(group);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public Office365Group discover(DiscoverGroupRequest request) throws Office365DiscoveryServiceException {
        // This is declared outside the try block so the finally block can see it. An early return
        // before locking leaves it null, so no unlock is attempted.
        LockResult lock = null;
        try {

            Office365DiscoveryItem di = request.getDi();
            Group group = request.getGroup();

            String displayName = group.displayName;
            alerter.l7info(Options.prefixedBy(di),"office365.services.discovery.item.start", displayName, Office365Utils.getClassName(group), ReflectionToStringBuilder.toString(group, ToStringRecursiveStyle.getInstance()));
            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(group), ReflectionToStringBuilder.toString(group, ToStringRecursiveStyle.getInstance()));
            }

            //sanity check
            if (group.id == null || group.id.isEmpty()) {
                // A group without an id cannot be matched against stored guid values, so it is
                // logged and skipped with null before any lock is taken.
                alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(group));
                return null;
            }

            // The match uses both the discovery item and the guid, so the same Graph group under
            // two discovery items gives two separate records.
            List<Office365Group> candidates = gr.getMultipleByAttribute(Office365Group.class, null, "discoveryItem", di, "guid", group.id);

            if (candidates.size() > 1) { // sanity check
                // More than one match means the item/guid pair is not unique. The method returns
                // null without picking one and without locking.
                alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(group), group.id);
                return null;
            }

            Office365Group office365Group = candidates.size() == 1 ? candidates.get(0) : // get item
                    new Office365Group(); // new instance

            // if set, lock instance
            if (office365Group.getId() != null) {
                // A stored record is locked by entity. A record not yet saved has no id, so the
                // else branch locks a string key instead: group id "abc" under item id 7 gives
                // "abc_7", and two concurrent discoveries of the same new group compete for that
                // one key.
                lock = lockService.lock(LockRequest.exclusive(office365Group, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                String lockUuid = createLockUuid(di, group) ;
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }
            // If the lock is held elsewhere, the method logs the blocking activity and returns the
            // instance unchanged. For a new group this is an empty object that has not been saved.
            if (lock.notGranted()){
                alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(group), Office365Utils.getClassName(group), LockUtils.getBlockingActivity(lock, gr));
                return office365Group;
            }

            // The guid and the added timestamp are set only on first creation, so a rediscovery
            // keeps the original added time.
            if (office365Group.getId() == null) { // new instance
                office365Group
                        .setGuid(group.id)
                        .setAdded(request.getTimestamp());
            }

            office365Group.setDiscoveryItem(request.getDi());
            // Every successful discovery resets the condition to NORMAL, overwriting any value set
            // earlier through setCondition.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            office365Group.setCondition(condition);

            office365Group
                    .setName(group.displayName)
                    .setDescription(group.description)
                    .setMail(group.mail)
                    .setMailEnabled(group.mailEnabled)
                    .setMailNickname(group.mailNickname);

            // The save and the end log run together inside gr.write. The log prints the record
            // after it has been saved.
            gr.write(() -> {
                gr.save(office365Group);
                alerter.l7info(Options.prefixedBy(di),"office365.services.discovery.item.end", displayName, Office365Utils.getClassName(group), office365Group.toString());
            });

            return office365Group;

        } catch (Throwable t) {
            // This also wraps failures from the logging, lookup and lock steps; the lock is still
            // released in finally.
            throw new Office365DiscoveryServiceException(t);
        }finally{
            if (lock != null){
                lockService.unlock(lock);
            }
        }
    }

    /**
     * The key is built as Graph group id, underscore, discovery item id, which scopes the lock to
     * one group within one discovery item.
     */
    private String createLockUuid(Office365DiscoveryItem di, Group group) {
        return group.id + "_" + di.getId();
    }
}
