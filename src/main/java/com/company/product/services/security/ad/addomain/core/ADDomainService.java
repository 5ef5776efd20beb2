/*
 * Manages the stored Active Directory domain records. It checks connection settings against a live
 * LDAP server, saves or replaces a domain, and enables, disables or soft-deletes domains together
 * with their groups and users. Connection checks run through createLdapConnection, which resolves
 * a server, authenticates and requires at least one group for the bind user, and through
 * assertPreferredGroupValid, which rejects integrated group names the directory does not know. The
 * minor-update, remove and enable/disable paths take exclusive locks and release them in finally
 * blocks. Removal only marks records DELETED, and removeDeletedDomains later deletes the domain
 * rows once no groups refer to them.
 */
package com.company.product.services.security.ad.addomain.core;

import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.AbstractActiveDirectoryService;
import com.company.product.services.security.ad.addomain.core.call.AdDomainConnectionInfo;
import com.company.product.services.security.ad.addomain.core.call.DisableADDomainsRequest;
import com.company.product.services.security.ad.addomain.core.call.SaveDomainRequest;
import com.company.product.services.security.ad.addomain.core.call.TestDomainRequest;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.core.ActiveDirectoryService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. The repository gr, the alerter, lockService, ldapManagementService and
 * helpers such as lockExclusively, fetchGroups and extractParentGroups are not declared here, so
 * they come from AbstractActiveDirectoryService.
 */
@Service
public class ADDomainService extends AbstractActiveDirectoryService {

    /**
     * Used in this class only to write the discovery frequency setting, which is stored in
     * seconds.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Runs the full directory synchronization after the integrated groups of an existing domain
     * change.
     */
    @Autowired
    private ActiveDirectoryService activeDirectoryService;

    // ========================================= public =================================================

    /**
     * Finds all domains marked as deleted and removes from the database those that no longer have AD groups
     */
    public void removeDeletedDomains() {
        // Never throws. A failure in the query is logged by the outer catch, and a failure on one
        // domain is logged by the inner catch, so the remaining domains are still tried.
        try {
            List<ADDomain> deletedADDomains = gr.getMultipleByAttribute(ADDomain.class, null, "state", ADDomain.STATE.DELETED);
            if (CollectionUtils.isEmpty(deletedADDomains)) {
                return;
            }
            // log the domains removed
            for (ADDomain domain : deletedADDomains) {
                try {
                    // A deleted domain is kept while any ADGroup row still refers to it. For
                    // example, a domain with 3 remaining groups is skipped on this run and removed
                    // on a later run once the count reaches 0.
                    if (gr.getInstanceCount(ADGroup.class, null, "adDomain", domain) == 0) {
                        gr.remove(domain);
                        alerter.l7info("services.user.group.remove.ad.domain", domain.getName(), domain.getId());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // log finishing job
            alerter.l7info("services.user.group.finish.remove.domains");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * 1. Initialize an LDAP context, which establishes LDAP protocol. When authenticate fail, throws exception
     * 2. Check integrated group are valid in domain
     *
     * @return true if domain correct
     */
    public boolean testDomain(TestDomainRequest request, boolean isEnableDomainAction) throws AdDomainServiceException {
        // Returns true or throws, and never returns false. With isEnableDomainAction set,
        // createLdapConnection also records the outcome on the stored domain record.
        try {
            // The connection is opened only for the check, and try-with-resources closes it even
            // when the group check throws.
            try (LdapConnection connection = createLdapConnection(resolveConnectInfo(request.getConnectInfo()), isEnableDomainAction)) {
                // preferred groups check
                assertPreferredGroupValid(connection, request.getIntegratedGroups());
                return true;
            }
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @return true if AD Domain is being synchronized
     * @throws AdDomainServiceException when have any error occurs
     */
    public boolean isDomainBeingSynchronized() throws AdDomainServiceException {
        try {
            ADDomain adDomain = getActiveDomain();
            // A lock held on the active domain counts, whatever its reason, so the edit, delete,
            // disable and enable locks taken in this class also make this true. With no enabled
            // domain the result is false.
            return adDomain != null && lockService.isLocked(adDomain);
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * 1. Initialize an LDAP context, which establishes LDAP protocol. When authenticate fail, throws exception
     * 2. Check integrated group are valid in domain
     * 3. Update the existing domain when only its settings or integrated groups changed
     * 4. Otherwise remove the current domain and create a new one
     *
     * @throws AdDomainServiceException when have any error occurs or cannot create connection
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void saveDomain(SaveDomainRequest request) throws AdDomainServiceException {
        // Starts empty, and only the minor-update path adds a lock, so the finally block may
        // unlock an empty container.
        LockContainer locks = new LockContainer(new ArrayList<>(), null);
        // Declared outside the try so the finally block can close it on every exit, including the
        // early returns.
        LdapConnection connection = null;
        long started = System.currentTimeMillis();
        try {
            alerter.l7info("services.ad.domain.create.process.start", request);
            // A null password in the request is replaced with the stored password of the enabled
            // domain of that name. The comparisons below therefore also see the password as
            // unchanged.
            AdDomainConnectionInfo connectInfo = resolveConnectInfo(request.getConnectInfo());
            // preferred groups check
            connection = createLdapConnection(connectInfo, false);
            assertPreferredGroupValid(connection, request.getIntegratedGroups());

            // A rename leaves oldDomain null, for example current name corp.local and new name
            // sales.local. keepDomain then stays false and the code falls through to removing the
            // current domain and creating a new one.
            boolean isChangeDomain = request.getCurrentDomainName() != null && !request.getCurrentDomainName().equals(connectInfo.getDomainName());
            // get domain with new domain name from database
            ADDomain oldDomain = isChangeDomain ? null : getActiveDomainByDomainName(connectInfo.getDomainName());
            boolean keepDomain = false;
            boolean keepPreferredGroups = false;
            // check old domain is exist or not
            if (oldDomain != null) {
                String oldPreferredDc = oldDomain.getPreferredDc();
                String newPreferredDc = connectInfo.getPreferredDc();
                // The domain is kept when the preferred DC is unchanged, or when it differs but
                // the request does not ask to change an existing preferred DC. In that second case
                // the new DC value is still written by the updates below.
                keepDomain = ObjectUtils.safeEquals(oldDomain.getPreferredDc(), connectInfo.getPreferredDc()) || !request.isChangeExistingPreferredDc();
                // A difference in the integrated groups sends an existing domain down the
                // resynchronization path instead of the minor update.
                keepPreferredGroups = isEqualTwoPreferredGroup(oldDomain.getIntegratedGroups(), request.getIntegratedGroups());
                // only minor settings may have changed
                if (keepDomain && keepPreferredGroups) {
                    // When every compared field is equal there is no write, no lock and no
                    // settings change, and the finally block still closes the connection.
                    if (oldDomain.getUserName().equals(connectInfo.getUsername()) &&
                            oldDomain.getPassword().equals(connectInfo.getPassword()) &&
                            ObjectUtils.safeEquals(oldPreferredDc, newPreferredDc) &&
                            oldDomain.getRefreshInMinutes() == request.getRefreshInMinutes() &&
                            oldDomain.isUseLdaps() == request.isUseLdaps()) {
                        // nothing changed
                        return;
                    }
                    // put oldDomain into the lock container
                    LockResult lockDomain = lockExclusively(
                            oldDomain,
                            toLockOwner(Lang.get("services.ad.domain.lock.update.configuration")),
                            LockingConstants.LOCK_REASON.EDIT
                    );
                    // Added to the container before the edits, so the finally block releases it
                    // whether or not the save succeeds.
                    locks.getLocks().add(lockDomain);
                    // do update minor domain
                    oldDomain.setPreferredDc(connectInfo.getPreferredDc())
                            .setUserName(connectInfo.getUsername())
                            .setPassword(connectInfo.getPassword())
                            .setUseLdaps(connectInfo.isUseLdaps())
                            .setRefreshInMinutes(request.getRefreshInMinutes())
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.saveAndFlush(oldDomain);
                    alerter.l7info("services.ad.domain.update.minor.info");
                    // Stores the refresh interval in seconds: a refreshInMinutes of 15 is written
                    // as the string 900.
                    settingsService.setValue("system.active.directory.discovery.frequency", String.valueOf(request.getRefreshInMinutes() * 60));
                    return;
                }
            }
            // do update integrate groups only
            if (keepDomain && !keepPreferredGroups) {
                alerter.l7info("services.ad.domain.preferred.groups.changed.start");
                // update minor info and integrated groups
                oldDomain
                        .setPreferredDc(connectInfo.getPreferredDc())
                        .setIntegratedGroups(request.getIntegratedGroups())
                        .setUserName(connectInfo.getUsername())
                        .setPassword(connectInfo.getPassword())
                        .setUseLdaps(connectInfo.isUseLdaps())
                        .setRefreshInMinutes(request.getRefreshInMinutes())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(oldDomain);
                try {
                    alerter.l7info("services.ad.sync.ad.starts");
                    // A synchronization failure is logged and the method returns normally, so no
                    // exception reaches the transactional boundary from this path.
                    activeDirectoryService.synchronizeActiveDirectory();
                    alerter.l7info("services.ad.domain.preferred.groups.changed.finish");
                    return;
                } catch (Throwable t) {
                    alerter.error(t);
                    alerter.l7error("services.ad.domain.preferred.groups.changed.with.error");
                    return;
                }
            }
            // else delete domain by domainName to ready save new domain
            ADDomain adDomain = getActiveDomainByDomainName(request.getCurrentDomainName());
            if (adDomain != null) {
                removeADDomains(Collections.singletonList(adDomain));
                // removeADDomains logs a per-domain failure and restores the previous state
                // instead of throwing. The state is therefore checked here, and a failure stops
                // the save before a second domain is created.
                if (adDomain.getState() != ADDomain.STATE.DELETED) {
                    throw new AdDomainServiceException(Lang.get("services.ad.domain.delete.failed", adDomain.getName()));
                }
            }
            // Reuses the already validated connection to fetch the groups for the new records.
            createNewDomain(connection, connectInfo, request.getIntegratedGroups(), request.getRefreshInMinutes());
            // save or update the refreshInMinutes value
            settingsService.setValue("system.active.directory.discovery.frequency", String.valueOf(request.getRefreshInMinutes() * 60));
            alerter.l7info("services.ad.domain.create.process.finish", connectInfo.getDomainName(), connectInfo.getPreferredDc(), RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started));
        } catch (Throwable t) {
            // Every failure leaves as AdDomainServiceException wrapping the cause, including those
            // raised above with localized messages.
            throw new AdDomainServiceException(t);
        } finally {
            // Locks are released before the connection is closed, and both steps run on every
            // exit.
            lockService.unlock(locks);
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Returns only ENABLED or DISABLED domains among the given ids. Ids of deleted or unknown
     * domains are left out of the result without error.
     */
    public List<ADDomain> getExistingADDomains(Long[] ids) throws AdDomainServiceException {
        List filterCriterionList = new ArrayList();
        filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, Arrays.asList(ids)));
        filterCriterionList.add(FilterCriterion.create("state", FilterCriterion.TYPE.IN, Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED)));
        Filter filter = Filter.create().setCriteria(filterCriterionList);
        return gr.getList(ADDomain.class, filter).getList();
    }

    /**
     * Mark the domain to remove. Also mark all AdGroups and the Member User from that AD to removed.
     *
     * @param domains list domain need to remove
     * @throws AdDomainServiceException when remove AD domain failed or cannot mark the AD to remove
     */
    public void removeADDomains(List<ADDomain> domains) throws AdDomainServiceException {
        alerter.l7info("services.ad.domain.remove.process.start");
        // The start time and the collected names feed the summary in the finally block, which is
        // logged even when the loop is aborted.
        DateTime startDeleting = DatetimeUtils.getCurrentDatetime();
        List<String> listAdDomainNameDeleted = new ArrayList<>();
        try {
            for (ADDomain domain : domains) {
                // Each domain gets its own container, released in the inner finally, so one
                // domain's lock is not held while the next domain is processed.
                LockContainer lockContainer = new LockContainer(new ArrayList<>(), null);
                // Kept so the in-memory state can be put back if any later step for this domain
                // fails.
                ADDomain.STATE previousState = domain.getState();
                try {
                    LockResult lockDomain = lockExclusively(
                            domain,
                            toLockOwner(Lang.get("services.ad.domain.lock.remove")),
                            LockingConstants.LOCK_REASON.DELETE
                    );
                    lockContainer.getLocks().add(lockDomain);
                    List<ADGroup> adGroups = gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", domain);
                    // Groups and then users are marked deleted before the domain state changes.
                    // Users are also taken out of the active domain, so the user query above no
                    // longer returns them on a repeated call.
                    UserRoleUtils.markDeletedForADGroups(adGroups, true);
                    List<User> users = gr.getMultipleByAttribute(User.class, null, "type", User.TYPE.ACTIVE_DIRECTORY,
                            "isInActiveDomain", true, "adDomain", domain);
                    UserRoleUtils.markDeletedUsers(users, true);
                    users.forEach((user) -> user.setInActiveDomain(false));
                    domain.setState(ADDomain.STATE.DELETED)
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(users);
                    alerter.l7info("services.ad.save.domain.mark.deleted.users", users.stream().filter(Objects::nonNull).map(User::getLogin).collect(Collectors.joining(",")), domain.getName(), domain.getPreferredDc(), domain.getState().name());
                    gr.save(adGroups);
                    alerter.l7info("services.ad.save.domain.mark.deleted.groups", adGroups.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")), domain.getName(), domain.getPreferredDc(), domain.getState().name());
                    gr.saveAndFlush(domain);
                    alerter.l7info("services.ad.save.domain.mark.deleted.domain", domain.getName(), domain.getPreferredDc(), domain.getState().name());
                    // Only domains that got past every save are named in the summary.
                    listAdDomainNameDeleted.add(domain.getDomainName());
                } catch (Throwable t) {
                    // A failure on one domain is logged and the loop continues. That domain is not
                    // added to the deleted-name list, and it keeps its previous state.
                    domain.setState(previousState);
                    alerter.l7error(Options.prefixedBy(domain), "services.ad.domain.delete.failed", Utils.getDescription(t));
                } finally {
                    lockService.unlock(lockContainer);
                }
            }
            alerter.l7info("services.ad.domain.remove.process.finish");
        } catch (Throwable t) {
            // Per-domain failures are handled inside the loop, so this catch only sees errors
            // outside it, such as a null domains list.
            throw new AdDomainServiceException(t);
        } finally {
            // Elapsed time is logged in whole seconds, so a run of 7.8 seconds is logged as 7. An
            // empty name list is logged as an empty string.
            alerter.l7info("services.ad.domain.deleted",
                    listAdDomainNameDeleted.size() > 0 ? listAdDomainNameDeleted.toString() : "",
                    Seconds.secondsBetween(startDeleting, DatetimeUtils.getCurrentDatetime()).getSeconds());
        }
    }

    /**
     * Disabled/enabled list ad domain
     * User change status to disable/enable
     * Group change status to disable/enable
     *
     * @param request ids of the domains and whether to disable or enable them
     * @throws AdDomainServiceException when disable/enable ad domain failed
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void disableADDomains(DisableADDomainsRequest request) throws AdDomainServiceException {
        // Names and users are gathered only for domains that finished without error, and they are
        // logged together in the finally block.
        List<String> listADDomainNameDisabled = new ArrayList<>();
        List<User> listUsersDisabled = new ArrayList<>();
        boolean disabled = request.isDisable();
        String tokenLang;
        try {
            List<ADDomain> adDomains = gr.get(ADDomain.class, request.getIds());
            // The same lock reason is used for the domain lock and for the user locks.
            LockingConstants.LOCK_REASON lockReason = disabled ? LockingConstants.LOCK_REASON.DISABLE : LockingConstants.LOCK_REASON.ENABLE;
            for (ADDomain domain : adDomains) {
                // Reset for each domain so the finally block releases only this domain's locks.
                // Either one can still be null when a step fails before it is assigned.
                LockContainer lockUsers = null;
                LockResult lockAdDomain = null;
                try {
                    // ------------ lock domain ----------------
                    tokenLang = disabled ? "services.ad.domain.lock.disable" : "services.ad.domain.lock.enable";
                    lockAdDomain = lockExclusively(
                            domain,
                            toLockOwner(Lang.get(tokenLang)),
                            lockReason
                    );
                    // The state changes first. When enabling, a failed connection test that
                    // follows does not undo the change.
                    domain.setState(disabled ? ADDomain.STATE.DISABLED : ADDomain.STATE.ENABLED).setUpdated(DatetimeUtils.getCurrentDatetime());
                    if (!disabled) {
                        // Rebuilds the connection settings from the stored record, including its
                        // password. When that password is non-null, resolveConnectInfo uses the
                        // settings as they are.
                        AdDomainConnectionInfo connectInfo = new AdDomainConnectionInfo(domain.getId(), domain.getDomainName(),
                                domain.getPreferredDc(), domain.getUserName(), domain.getPassword(), domain.isUseLdaps());
                        TestDomainRequest testDomainRequest = new TestDomainRequest()
                                .setConnectInfo(connectInfo)
                                .setIntegratedGroups(domain.getIntegratedGroups());

                        // A failed test is only logged, and the domain is enabled anyway. Passing
                        // true lets createLdapConnection record the connection state and alert on
                        // the record.
                        try {
                            testDomain(testDomainRequest, true);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    } else {
                        // A disabled domain is not connected, so its connection state is reset to
                        // NONE and its alert cleared.
                        domain.setConnectionState(ADDomain.CONNECTION_STATE.NONE);
                        domain.setAlert(null);
                    }
                    // ------------ set state to disable/enable groups ----------------
                    List<ADGroup> adGroups = gr.getMultipleByAttribute(
                            ADGroup.class, null, "adDomain", domain, "state", disabled ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED
                    );
                    // The query above selects only groups in the opposite state. Disabling picks
                    // ENABLED groups and enabling picks DISABLED ones, so groups already in the
                    // target state are untouched.
                    UserRoleUtils.setGroupEnabledState(adGroups, !disabled);
                    // ------------ set state to disable/enable users ----------------
                    List<User> users = gr.getMultipleByAttribute(User.class, null, "type", User.TYPE.ACTIVE_DIRECTORY, "isInActiveDomain", true,
                            "state", disabled ? User.STATE.ENABLED : User.STATE.DISABLED, "adDomain", domain);
                    // The user query likewise picks only AD users still in the active domain and
                    // in the opposite state. Users are locked only when some exist, and
                    // assertLocked runs before any user state changes, so a lock failure lands in
                    // the per-domain catch with the users untouched.
                    if (users.size() > 0) {
                        List<LockRequest> lockRequests = UserRoleUtils.getLockRequests(users, toLockOwner(Lang.get(tokenLang)), lockReason);
                        lockUsers = lockService.lock(lockRequests, null);
                        LockUtils.assertLocked(lockUsers);
                        UserRoleUtils.setUserEnabledState(users, !disabled);
                    }
                    // The domain and its users are saved only after all locking succeeded. The
                    // summary collects the domain's name, not its domainName.
                    gr.save(domain);
                    gr.save(users);
                    listADDomainNameDisabled.add(domain.getName());
                    listUsersDisabled.addAll(users);
                } catch (Throwable t) {
                    // A failure on one domain is logged and the loop goes on, and that domain
                    // stays out of the summary lists.
                    alerter.l7error(Options.prefixedBy(domain), disabled ? "services.ad.domain.disabled.failed" : "services.ad.domain.enabled.failed", Utils.getDescription(t));
                } finally {
                    lockService.unlock(lockAdDomain);
                    lockService.unlock(lockUsers);
                }
            }
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        } finally {
            // The summary is logged even when the outer catch rethrows. tokenLang is reused here
            // to hold the summary message key.
            tokenLang = disabled ? "services.ad.domain.users.disabled" : "services.ad.domain.users.enabled";
            alerter.l7info(tokenLang,
                    listADDomainNameDisabled.size() > 0 ? listADDomainNameDisabled.toString() : "",
                    CollectionUtils.isNotEmpty(listUsersDisabled) ? listUsersDisabled.stream().map(User::getLogin).collect(Collectors.joining(",")) : "");
        }
    }

    /**
     * @param adDomainName to find domain on database
     * @return boolean is domain exist
     * @throws AdDomainServiceException failed
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public boolean isDomainNameExist(String adDomainName) throws AdDomainServiceException {
        try {
            List<ADDomain> domains = gr.getMultipleByAttribute(ADDomain.class, null, "domainName", adDomainName);
            // Deleted records are ignored, so a name whose only records are DELETED counts as
            // free.
            return domains.stream().anyMatch((u) -> u.getState() != ADDomain.STATE.DELETED);
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @return the only active domain in the database
     * @throws AdDomainServiceException failed
     */
    public ADDomain getActiveDomain() throws AdDomainServiceException {
        try {
            // Only an ENABLED domain is looked up. The callers in this class, such as
            // isDomainBeingSynchronized, treat null as no active domain.
            return gr.getSingleByAttribute(ADDomain.class, null, "state", ADDomain.STATE.ENABLED);
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * Returns ADDomain based on its state
     */
    public List<ADDomain> getDomainByStates(List<ADDomain.STATE> states) throws AdDomainServiceException {
        try {
            // The attribute pair is passed as an explicit Object array, which Java uses directly
            // as the varargs array.
            return gr.getMultipleByAttribute(ADDomain.class, null, new Object[]{"state", states});
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @param domainName key to find domain exist in database
     * @return domain with the domain name
     * @throws AdDomainServiceException when fetch from database errors
     */
    public ADDomain getActiveDomainByDomainName(String domainName) throws AdDomainServiceException {
        try {
            // A DISABLED domain of the same name is not found here, unlike in
            // getExistDomainByDomainName. saveDomain and resolveConnectInfo both rely on this
            // method.
            return gr.getSingleByAttribute(ADDomain.class, null, "domainName", domainName, "state", ADDomain.STATE.ENABLED);
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @param domainName key to find domain exist in database
     * @return ADDomain
     * @throws AdDomainServiceException when fetch from database errors
     */
    public ADDomain getExistDomainByDomainName(String domainName) throws AdDomainServiceException {
        try {
            // Passes both ENABLED and DISABLED as the state value, which leaves DELETED records
            // out.
            return gr.getSingleByAttribute(ADDomain.class, null, "domainName", domainName, "state",
                    Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED));
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @param userName user login to auth
     * @return existing domain
     * @throws AdDomainServiceException when have any error occurs
     */
    public ADDomain getActiveDomainByUserName(String userName) throws AdDomainServiceException {
        try {
            // The second element of the pair is used as the domain name, so the result is only
            // ever an enabled domain.
            Pair<String, String> usernameAndDomainPair = LdapManagementService.extractUsernameAndDomain(userName);
            return getActiveDomainByDomainName(usernameAndDomainPair.getTwo());
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * @return count of active domains in the database
     * @throws AdDomainServiceException when fail to connect database
     */
    public int getActiveDomainCount() throws AdDomainServiceException {
        try {
            // Counts ENABLED domains only, so DISABLED domains are not included.
            return gr.getInstanceCount(ADDomain.class, null, "state", ADDomain.STATE.ENABLED);
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    // ========================================= private =================================================

    private AdDomainConnectionInfo resolveConnectInfo(AdDomainConnectionInfo info) throws AdDomainServiceException {
        // A null password means the stored one is kept. A new info is built with every other field
        // copied and with the password of the enabled domain of that name. An empty but non-null
        // password is passed through as given.
        if (info.getPassword() != null)
            return info;
        else
            return new AdDomainConnectionInfo(info.getDomainId(), info.getDomainName(),
                    info.getPreferredDc(), info.getUsername(), getActiveDomainPassword(info.getDomainName()), info.isUseLdaps());
    }

    /**
     * @return the password associated with the domain currently exists in database
     * @throws AdDomainServiceException when fail to connect database
     */
    private String getActiveDomainPassword(String domainName) throws AdDomainServiceException {
        // Throws when no enabled domain has this name, or when its stored password is null or
        // empty. A request without a password can therefore only target an existing enabled
        // domain.
        ADDomain activeDomain = getActiveDomainByDomainName(domainName);
        if (activeDomain != null && !StringUtils.isEmpty(activeDomain.getPassword()))
            return activeDomain.getPassword();
        throw new AdDomainServiceException(Lang.get("services.ad.domain.null.password"));
    }

    /**
     * Is used only in the saveDomain(), after deleting its preceding one.
     * Saves the new domain with its groups and links each group to its parent group.
     */
    private void createNewDomain(LdapConnection connection, AdDomainConnectionInfo info,
                                 String integratedGroups, int refreshInMinutes) throws AdDomainServiceException {
        // The integrated group string is split into names before fetching. A null fetch result
        // aborts before the domain is saved.
        List<String> integratedGroupList = LdapManagementService.extractGroupsAsList(integratedGroups);
        final List<LdapGroup> allGroups = fetchGroups(connection, integratedGroupList);
        if (allGroups == null) {
            throw new AdDomainServiceException(Lang.get("services.ad.domain.no.ad.groups"));
        }

        // childParents maps each child group name to its parent's name. With a null map both
        // collections below are empty and the linking loop is skipped, so childParents is never
        // dereferenced.
        Map<String, String> childParents = extractParentGroups(allGroups);
        // children is a view of the map's key set, so removing a child name from it also removes
        // that entry from childParents.
        Set<String> children = childParents != null ? childParents.keySet() : new HashSet<>();
        List<String> parents = childParents != null ? childParents.values().stream()
                .distinct().collect(Collectors.toList()) : new ArrayList<>();
        // save domain
        ADDomain adDomain = createAdDomain(info, integratedGroups, refreshInMinutes);
        // The domain is saved first so that the groups created next can refer to it.
        gr.save(adDomain);
        alerter.l7info("services.ad.saving.new.domain", adDomain.getDomainName(), adDomain.getPreferredDc());

        List<ADGroup> adGroups = allGroups.stream().map(group -> createAdGroup(adDomain, group))
                .collect(Collectors.toList());
        Collection<ADGroup> saveAdGroups = gr.save(adGroups);
        alerter.l7info("services.ad.saving.new.groups", CollectionUtils.size(saveAdGroups));
        // group name to sid, used when a group cannot be found by its name
        Map<String, String> mapsSid = getMapGroupNameAndSid(allGroups);
        // Caps the rounds at the initial number of distinct parents. Each round links at most one
        // parent, so parents A and B give at most two rounds. A round in which no parent can be
        // found still uses one up, which keeps the loop finite.
        int maxNumIterate = parents.size();
        // update parent for groups based on their level
        while (!parents.isEmpty() && maxNumIterate > 0) {
            // Parents are reordered each round before one is picked. A child's descriptive name is
            // built from its parent's current descriptive name, so this order decides how much of
            // the path each child inherits.
            UserRoleUtils.sortAdGroupByLevel(parents, children);
            for (String parent : parents) {
                ADGroup parentGroup = gr.getSingleByAttribute(ADGroup.class, null, "name", parent, "adDomain", adDomain);
                // When the name lookup fails, the sid taken from the fetched groups is tried. A
                // parent found neither way is skipped for this round and stays in the list.
                if (parentGroup == null) {
                    alerter.l7warn("services.ad.save.domain.cannot.find.parent.group.with.name", parent, adDomain.getName());
                    if (parent != null && mapsSid.get(parent) != null) {
                        parentGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(parent), "adDomain", adDomain);
                        if (parentGroup == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                List<ADGroup> beUpdated = new ArrayList<>();
                for (String child : children) {
                    // Parent names are compared ignoring case here, while the lookup below passes
                    // the child name as it is.
                    if (childParents.get(child).equalsIgnoreCase(parent)) {
                        ADGroup childGroup = gr.getSingleByAttribute(ADGroup.class, null, "name", child, "adDomain", adDomain);
                        if (childGroup == null) {
                            alerter.l7error("services.ad.save.domain.cannot.find.group.with.name", child, adDomain.getName());
                            if (child != null && mapsSid.get(child) != null) {
                                childGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(child), "adDomain", adDomain);
                                if (childGroup == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        String name = childGroup.getName();
                        String descriptiveName = parentGroup.getDescriptiveName();
                        // The result is the parent's descriptive name, a backslash, then the child
                        // name; for a child named Dev it ends in a backslash and Dev. A null child
                        // name is shown with the common.na text.
                        childGroup.setDescriptiveName(RenderingUtils.prettyEmpty(descriptiveName) + "\\" + (name == null ? Lang.get("common.na") : name));
                        childGroup.setParent(parentGroup);
                        beUpdated.add(childGroup);
                    }
                }
                gr.save(beUpdated);
                // Linked children leave the key set and so also the map. The parent is removed and
                // the for loop ends, so the next round re-sorts what remains.
                beUpdated.forEach(item -> children.remove(item.getName()));
                parents.remove(parent);
                break;
            }
            maxNumIterate--;
        }
        alerter.l7info("services.ad.sync.updating.parent.for.groups.finish");
        // Parents still listed were never found or ran out of rounds. They are only reported, and
        // the new domain stays saved.
        if (parents.size() > 0) {
            alerter.l7warn("services.ad.save.domain.parent.groups.not.processed.completely", parents.stream().filter(Objects::nonNull).collect(Collectors.joining(",")));
        }
    }

    /**
     * New domains start ENABLED and CONNECTED, because they are built only after
     * createLdapConnection succeeded. The display name is set to the domain name.
     */
    private ADDomain createAdDomain(AdDomainConnectionInfo info, String integratedGroups, int refreshInMinutes) {
        return new ADDomain()
                .setDomainName(info.getDomainName())
                .setState(ADDomain.STATE.ENABLED)
                .setConnectionState(ADDomain.CONNECTION_STATE.CONNECTED)
                .setPreferredDc(info.getPreferredDc())
                .setName(info.getDomainName())
                .setUserName(info.getUsername())
                .setPassword(info.getPassword())
                .setUseLdaps(info.isUseLdaps())
                .setIntegratedGroups(integratedGroups)
                .setRefreshInMinutes(refreshInMinutes)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Integrated groups need are existed at domain
     *
     * @param connection by ldap url
     * @throws AdDomainServiceException when some integrated groups do not exist or get ad group occurs any errors
     */
    private void assertPreferredGroupValid(LdapConnection connection, String integratedGroups) throws AdDomainServiceException {
        // Any error, including the one thrown just below for unknown groups, leaves wrapped again
        // in AdDomainServiceException.
        try {
            // An empty result means every listed group exists. Otherwise the unknown names are
            // joined with commas into the message.
            List<String> nonExistingGroups = ldapManagementService.getNonExistingGroups(connection, integratedGroups);
            if (CollectionUtils.isNotEmpty(nonExistingGroups))
                throw new AdDomainServiceException(Lang.get("services.ad.domain.invalid.preferred.groups", String.join(",", nonExistingGroups)));
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    private LockOwner toLockOwner(String actionName) {
        // Builds the lock owner label from a base message around the localized action name.
        return LockOwner.create(Lang.get("services.ad.domain.lock.owner.base", actionName));
    }

    /**
     * @param info                     to create ldap connection
     * @param isEnableDomainAction     check this action is from disable or update or create domain
     * @return ldap connection
     * @throws AdDomainServiceException when get ldap url or authen or create new domain occurs any errors
     */
    private LdapConnection createLdapConnection(AdDomainConnectionInfo info, boolean isEnableDomainAction) throws AdDomainServiceException {
        // Runs three timed steps: resolve the server, authenticate, then count the bind user's
        // groups. Each step's duration is appended to logTimeStepBuilder, which is logged only in
        // debug mode.
        long started = System.currentTimeMillis();
        LdapConnection connection = null;
        // Stays empty on success. On failure the catch replaces it with the thrown message, and
        // that value is what gets recorded on the domain when isEnableDomainAction is set.
        String alertDescription = "";
        long startedStep;
        StringBuilder logTimeStepBuilder = new StringBuilder();
        try {
            alerter.l7info("services.ad.domain.resolving.url", info.getDomainName(), info.getPreferredDc());
            startedStep = System.currentTimeMillis();
            // get active directory url from the domain
            String ldapServer = ldapManagementService.getLdapServer(info.getDomainName(), info.getPreferredDc(), info.isUseLdaps());
            // A null server means no controller was reachable for this domain and preferred DC.
            if (ldapServer == null) {
                alertDescription = Lang.get("services.auth.ad.login.domain.controller.not.reachable");
                throw new AdDomainServiceException(alertDescription);
            }
            logTimeStepBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.get.ldap", info.getDomainName(), RenderingUtils
                    .prettyMilliseconds(System.currentTimeMillis() - startedStep)));

            startedStep = System.currentTimeMillis();
            LdapAuthenticateResponse response = ldapManagementService.authenticate(new LdapConnectionInfo(ldapServer, info.getDomainName(), info.getUsername(), info.getPassword(), ldapManagementService.getFollowReferralsModeOption()));
            logTimeStepBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.authenticates", RenderingUtils
                    .prettyMilliseconds(System.currentTimeMillis() - startedStep)));

            // On failed authentication the thrown message is the response reason. The catch then
            // puts that reason into alertDescription in place of the credentials text set here.
            if (!response.isSuccess()) {
                alertDescription = Lang.get("services.auth.ad.login.domain.invalid.credentials");
                throw new AdDomainServiceException(response.getReason());
            }
            connection = response.getConnection();
            // we fetch all groups which the virtual user belong to, if no group found, it implies that the domainName is incorrect
            alerter.l7info("services.ad.domain.fetching.user.groups", info.getDomainName(), info.getPreferredDc());
            startedStep = System.currentTimeMillis();
            long numberGroups = ldapManagementService.getUserGroups(connection).stream().filter(Objects::nonNull).count();
            // Zero groups for the bind user is taken to mean the domain name does not match the
            // server it reached.
            if (numberGroups == 0) {
                alertDescription = Lang.get("services.auth.ad.login.domain.controller.domain.not.consistent.with.hostname");
                throw new AdDomainServiceException(alertDescription);
            }
            logTimeStepBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.get.group", RenderingUtils.
                    prettyMilliseconds(System.currentTimeMillis() - startedStep)));

            // On success the caller owns the connection and must close it, as testDomain and
            // saveDomain both do.
            return connection;
        } catch (Throwable t) {
            alertDescription = t.getMessage();
            // A connection obtained before the failure is closed here, so no connection is left
            // open when this throws.
            if (connection != null) {
                connection.close();
            }
            throw new AdDomainServiceException(t);
        } finally {
            // Runs for both outcomes. The record found by the info's domain id is passed with
            // alertDescription to updateAdDomainConnectionStateAndAlert.
            if (isEnableDomainAction) {
                ADDomain adDomain = gr.getSingleByAttribute(ADDomain.class, null, "id", info.getDomainId());
                updateAdDomainConnectionStateAndAlert(adDomain, alertDescription);
            }

            if(GlobalSettingsService.isDebugMode() && logTimeStepBuilder.length() > 0) {
                alerter.info(logTimeStepBuilder.toString());
            }
            String duration = RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started);
            // The total duration is logged on every exit, whether the connection succeeded or
            // failed.
            alerter.l7info("services.ad.domain.resolving.url.done", info.getDomainName(), info.getPreferredDc(), duration);
        }
    }
}
