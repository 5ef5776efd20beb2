/*
 * synchronizeActiveDirectory loads the single enabled domain and opens an LDAP connection. It
 * takes an exclusive edit lock on the domain, then fetches the groups listed in the domain's
 * integrated-groups value. synchronizeGroups reconciles them with the stored, not-deleted groups
 * in three passes: match or create, mark the unmatched as deleted, and rebuild parent links and
 * descriptive paths. The run is one transaction as the master tenant. Any failure is recorded on
 * the domain and rethrown wrapped, and the lock is released in every case.
 */
package com.company.product.services.security.ad.core;

import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.AbstractActiveDirectoryService;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Brings the AD groups of the enabled domain in line with the directory: new groups are added,
 * renamed ones updated, groups no longer in the directory marked as gone, and each group's parent
 * and descriptive name set again.
 */
@Service
public class ActiveDirectoryService extends AbstractActiveDirectoryService {

    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void synchronizeActiveDirectory() throws AdDomainServiceException {
        // Only one enabled domain is looked up. With none, the method logs and returns before any
        // connection or lock is taken.
        ADDomain domain = gr.getSingleByAttribute(ADDomain.class, null, "state", ADDomain.STATE.ENABLED);
        if (domain == null) {
            alerter.l7info("services.ad.sync.no.active.domain");
            return;
        }
        long started = System.currentTimeMillis();
        // Declared outside the try so the finally block can release it. If opening the connection
        // or locking throws first, unlock receives null.
        LockResult lock = null;
        // Try-with-resources closes the connection before the catch and finally blocks run.
        try (LdapConnection connection = openConnection(domain)) {
            lock = lockExclusively(domain, LockOwner.create(Lang.get("services.ad.domain.lock.owner.base",
                    Lang.get("services.ad.sync.lock"))), LockingConstants.LOCK_REASON.EDIT);
            List<LdapGroup> directoryGroups = fetchGroups(connection, LdapManagementService.extractGroupsAsList(domain.getIntegratedGroups()));
            // A null result is a failure, not an empty directory. An empty list would instead
            // match nothing, so every stored group would be marked deleted.
            if (directoryGroups == null) {
                throw new AdDomainServiceException(Lang.get("services.ad.domain.no.ad.groups"));
            }
            synchronizeGroups(domain, directoryGroups);
            // Passes a null description on success; the catch block passes the failure's
            // description instead.
            updateAdDomainConnectionStateAndAlert(domain, null);
            alerter.l7info("services.ad.sync.finished", domain.getDomainName(), directoryGroups.size(),
                    System.currentTimeMillis() - started);
        } catch (Throwable t) {
            updateAdDomainConnectionStateAndAlert(domain, Utils.getDescription(t));
            throw new AdDomainServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Matching prefers the SID and falls back to the lower-cased name. A group renamed in the
     * directory therefore keeps its stored record when its SID is known.
     */
    private void synchronizeGroups(ADDomain domain, List<LdapGroup> directoryGroups) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        List<ADGroup> existing = gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", domain, "isDeleted", false);
        // If two stored groups share a SID or a lower-cased name, the later one in the list holds
        // the map entry.
        Map<String, ADGroup> bySid = new HashMap<>();
        Map<String, ADGroup> byName = new HashMap<>();
        for (ADGroup group : existing) {
            if (group.getSid() != null) {
                bySid.put(group.getSid(), group);
            }
            if (group.getName() != null) {
                byName.put(group.getName().toLowerCase(), group);
            }
        }

        // the directory's groups by lower-case name, matched to a stored group by sid, else by name
        Map<String, ADGroup> current = new LinkedHashMap<>();
        // Stored groups already claimed. One stored group is never matched to two directory
        // entries.
        Set<ADGroup> matched = new HashSet<>();
        for (LdapGroup directoryGroup : directoryGroups) {
            // Nameless directory entries are skipped in every pass, so they never create a group
            // or keep a stored one alive.
            if (directoryGroup.getName() == null) {
                continue;
            }
            ADGroup group = directoryGroup.getSid() != null ? bySid.get(directoryGroup.getSid()) : null;
            if (group == null) {
                group = byName.get(directoryGroup.getName().toLowerCase());
            }
            // A claimed group is not reused. For example, directory entries "Ops" and "ops" with
            // no SID match both fall back to stored "Ops": the first claims it and the second gets
            // a new group.
            if (group == null || matched.contains(group)) {
                group = createAdGroup(domain, directoryGroup);
                alerter.l7info("services.ad.sync.group.added", directoryGroup.getName(), domain.getDomainName());
            } else if (!directoryGroup.getName().equals(group.getName())) {
                alerter.l7info("services.ad.sync.group.renamed", group.getName(), directoryGroup.getName());
                group.setName(directoryGroup.getName()).setUpdated(now);
            }
            if (directoryGroup.getSid() != null) {
                // A group matched by name takes the directory's SID, so later runs can match it by
                // SID.
                group.setSid(directoryGroup.getSid());
            }
            matched.add(group);
            current.put(directoryGroup.getName().toLowerCase(), group);
        }

        // Stored groups that no directory entry claimed. Their own parent links are cleared before
        // they are marked deleted and saved.
        List<ADGroup> gone = new ArrayList<>();
        for (ADGroup group : existing) {
            if (!matched.contains(group)) {
                gone.add(group);
            }
        }
        if (!gone.isEmpty()) {
            for (ADGroup group : gone) {
                group.setParent(null);
            }
            UserRoleUtils.markDeletedForADGroups(gone, true);
            gr.save(gone);
            alerter.l7info("services.ad.sync.groups.removed", gone.size(), domain.getDomainName());
        }

        // Parents are resolved only after every group is in current, so a parent listed after its
        // child is still found. An unknown parent name leaves the group at the top, and a group
        // naming itself as parent gets none.
        for (LdapGroup directoryGroup : directoryGroups) {
            if (directoryGroup.getName() == null) {
                continue;
            }
            ADGroup group = current.get(directoryGroup.getName().toLowerCase());
            ADGroup parent = directoryGroup.getParentGroup() != null ? current.get(directoryGroup.getParentGroup().toLowerCase()) : null;
            group.setParent(parent == group ? null : parent);
        }
        // Paths are built only after all parent links are set.
        for (ADGroup group : current.values()) {
            group.setDescriptiveName(describe(group));
        }
        // Saves new and changed groups together in one call.
        gr.save(new ArrayList<>(current.values()));
    }

    /**
     * The group's path from its top group: Corp\IT\Ops. A loop in the parent links ends the path.
     */
    private static String describe(ADGroup group) {
        // Prepends each name while walking up. seen.add returns false on a revisited group and
        // ends the walk: A with parent B, whose parent is A, gives B\A.
        List<String> names = new ArrayList<>();
        Set<ADGroup> seen = new HashSet<>();
        for (ADGroup g = group; g != null && seen.add(g); g = g.getParent()) {
            names.add(0, g.getName());
        }
        // String.join writes a null name in the chain as the text null.
        return String.join("\\", names);
    }
}
