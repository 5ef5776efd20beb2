/*
 * Base for the AD domain and synchronisation services. It binds to a domain with the stored
 * account, reads the domain's groups and their parent and sid maps, and builds new AD groups from
 * the results. It also records each connection outcome on the domain and takes exclusive locks. A
 * subclass typically calls openConnection, then fetchGroups, then the extractors, and finally
 * updateAdDomainConnectionStateAndAlert. Every dependency is injected into protected fields that
 * subclasses share.
 */
package com.company.product.services.security.ad;

import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the AD domain and AD synchronisation services share: the directory access, the groups read
 * from it and how they become AD groups, and the locks on AD items.
 */
public abstract class AbstractActiveDirectoryService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected LdapManagementService ldapManagementService;

    /**
     * The groups of the domain (only the given ones and their members' groups when a filter is
     * given), or null when the directory could not be read.
     */
    protected List<LdapGroup> fetchGroups(LdapConnection connection, List<String> filterGroups) {
        try {
            GetAllGroupsWithSidResponse response = ldapManagementService.getAllGroupsWithSid(connection, filterGroups);
            // When the directory reports more groups, a warning is logged with the domain and the
            // count, but the partial list is still returned.
            if (response.isHasMore()) {
                alerter.l7warn("services.ad.fetch.all.groups.has.more", connection.getDomainName(), response.getGroupList().size());
            }
            return response.getGroupList();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Each group's name mapped to the name of the group it is a member of; groups without a
     * parent are left out. Null when no group has a parent.
     */
    protected Map<String, String> extractParentGroups(List<LdapGroup> groups) {
        // If a name appears twice, the later group's parent wins.
        Map<String, String> childParents = new HashMap<>();
        for (LdapGroup group : groups) {
            if (group.getName() != null && group.getParentGroup() != null) {
                childParents.put(group.getName(), group.getParentGroup());
            }
        }
        // This returns null, not an empty map, when no group has a parent, so callers must check
        // for null.
        return childParents.isEmpty() ? null : childParents;
    }

    /**
     * Maps each group name to its sid, skipping groups that lack either. Unlike
     * extractParentGroups, this returns an empty map rather than null.
     */
    protected Map<String, String> getMapGroupNameAndSid(List<LdapGroup> groups) {
        Map<String, String> nameSid = new HashMap<>();
        for (LdapGroup group : groups) {
            if (group.getName() != null && group.getSid() != null) {
                nameSid.put(group.getName(), group.getSid());
            }
        }
        return nameSid;
    }

    /**
     * A group as first seen in the domain: not yet added (no role), its descriptive name its own
     * name until its parent is linked.
     */
    protected ADGroup createAdGroup(ADDomain domain, LdapGroup group) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The new group has no parent, role or tenant and is not saved; the caller links the
        // parent and persists it.
        return new ADGroup()
                .setName(group.getName())
                .setDescriptiveName(group.getName())
                .setSid(group.getSid())
                .setAdDomain(domain)
                .setState(ADGroup.STATE.ENABLED)
                .setDeleted(false)
                .setAdded(now)
                .setUpdated(now);
    }

    /**
     * Whether both texts name the same groups, whatever their order and case.
     */
    protected boolean isEqualTwoPreferredGroup(String groups1, String groups2) {
        // Both texts go through the same split into a TreeSet, so order and duplicates do not
        // matter.
        return toGroupSet(groups1).equals(toGroupSet(groups2));
    }

    protected LockResult lockExclusively(Identifiable item, LockOwner owner, LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        // The request is exclusive, and its result goes through LockUtils.assertLocked before it
        // is returned.
        LockResult lock = lockService.lock(LockRequest.exclusive(item, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    /**
     * Records the outcome of the last connection to the domain: connected when there is no alert.
     */
    protected void updateAdDomainConnectionStateAndAlert(ADDomain domain, String alert) {
        // A null domain is ignored, so callers may pass a domain that failed to load.
        if (domain == null) {
            return;
        }
        // Both null and "" count as no alert, so the state is CONNECTED and the stored alert is
        // cleared to null.
        boolean connected = StringUtils.isEmpty(alert);
        domain.setConnectionState(connected ? ADDomain.CONNECTION_STATE.CONNECTED : ADDomain.CONNECTION_STATE.DISCONNECTED)
                .setAlert(connected ? null : alert)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // The domain is saved right away, so the outcome is recorded even if the caller later
        // fails.
        gr.save(domain);
    }

    /**
     * Binds to the domain with its stored account.
     */
    protected LdapConnection openConnection(ADDomain domain) throws AdDomainServiceException {
        // The server is chosen from the domain name, the preferred DC and the LDAPS flag. Null
        // means no controller answered, and that case fails before any bind is tried.
        String ldapServer = ldapManagementService.getLdapServer(domain.getDomainName(), domain.getPreferredDc(), domain.isUseLdaps());
        if (ldapServer == null) {
            throw new AdDomainServiceException(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
        }
        LdapAuthenticateResponse response = ldapManagementService.authenticate(new LdapConnectionInfo(ldapServer,
                domain.getDomainName(), domain.getUserName(), domain.getPassword(), ldapManagementService.getFollowReferralsModeOption()));
        // A failed bind is raised with the directory's own reason as the message.
        if (!response.isSuccess()) {
            throw new AdDomainServiceException(response.getReason());
        }
        return response.getConnection();
    }

    private static Set<String> toGroupSet(String groups) {
        // The sorted set makes the comparison in isEqualTwoPreferredGroup ignore order and
        // duplicates.
        return new TreeSet<>(LdapManagementService.extractGroupsAsList(groups));
    }
}
