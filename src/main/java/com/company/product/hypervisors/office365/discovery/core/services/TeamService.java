/*
 * Keeps stored Team records in line with teams read from Microsoft Graph for a discovery item.
 * discover looks up the matching Team by discovery item and guid. It then takes an exclusive lock
 * on that record, or on a key built from the Graph id and the discovery item id when the team is
 * new. Under the lock it refreshes members, type group, name and URL, saves the team and releases
 * the lock in finally. The other methods query teams by discovery item, type group or guid, count
 * them and change their condition, and every public method turns any Throwable into
 * Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamService {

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
     * A single owner is shared by every lock this service requests, so locks taken by concurrent
     * discover calls all carry the same owner name.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Teams service");

    /**
     * Get Teams for DiscoveryItem
     *
     * @param di A discovery item of type MicrosoftTeams. No validation
     *           implemented!
     * @return Ordered list of Teams instances
     * @throws Office365DiscoveryServiceException
     */
    public List<Team> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Selects teams by the discoveryItem attribute, sorted per Restriction.NAME_ASC_CI.
            return gr.getMultipleByAttribute(Team.class, Restriction.NAME_ASC_CI, new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Get ordered teams per type group
     *
     * @param typeGroup
     * @throws Office365DiscoveryServiceException
     */
    public List<Team> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
        try {
            // Selects by the office365TypeGroup attribute with the same name ordering as
            // getByDiscoveryItem.
            return gr.getMultipleByAttribute(
                    Team.class,
                    Restriction.NAME_ASC_CI,
                    new Object[]{"office365TypeGroup", typeGroup});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Get multiple teams by GUID
     * 
     * @param guidList
     * @throws Office365DiscoveryServiceException
     */
    public List<Team> getByGuids(List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            // The guid list goes in as one attribute value, with no ordering restriction.
            return gr.getMultipleByAttribute(Team.class, null, new Object[]{"guid", guidList});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Get team count per DiscoveryItem
     *
     * @param di
     * @throws Office365DiscoveryServiceException
     */
    public int getTeamCount(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Counts with the same discoveryItem attribute that getByDiscoveryItem uses, without
            // loading the teams.
            return gr.getInstanceCount(Team.class, null, new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Changes the passed Team in place before saving, so the caller's object keeps the new
     * condition even if save throws.
     */
    public void setCondition(Team team, Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
        try {
            team.setCondition(condition);
            gr.save(team);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Discover, create or update and persist instances of Team
     * 
     * @param request
     * @throws Office365DiscoveryServiceException
     */
    public Team discover(DiscoverTeamRequest request) throws Office365DiscoveryServiceException {
        // Declared outside the try so that finally can release whatever lock was obtained; it
        // stays null on the early returns before locking.
        LockResult lock = null;
        try {
            Office365DiscoveryItem di = request.getDi();
            com.microsoft.graph.models.Team team = request.getTeam();
            String displayName = team.displayName;

            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{di}),
                    "office365.services.discovery.item.start",
                    new Object[]{displayName, Office365Utils.getClassName(team)});

            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(
                        Options.prefixedBy(new Identifiable[]{di}),
                        "office365.services.discovery.item.start.dump",
                        new Object[]{Office365Utils.getClassName(team),
                                ReflectionToStringBuilder.toString(team, ToStringRecursiveStyle.getInstance())});
            }

            // A missing or empty Graph id leaves nothing to match or store under guid, so the team
            // is skipped, no lock is taken and null is returned.
            if (team.id == null || team.id.isEmpty()) {
                // No ID found
                alerter.l7warn("office365.services.discovery.item.no.id",
                        new Object[]{displayName, Office365Utils.getClassName(team)});
                return null;
            }

            // Matches on discovery item and guid, so the same Graph team discovered under two
            // discovery items yields two separate records.
            List<Team> candidates = gr.getMultipleByAttribute(
                    Team.class,
                    null,
                    new Object[]{"discoveryItem", di, "guid", team.id});

            // Two or more matches are ambiguous, so null is returned before any lock is requested.
            if (candidates.size() > 1) {
                // Instance with the same GUID already exits
                alerter.l7warn(
                        "office365.services.discovery.item.duplicates",
                        new Object[]{Office365Utils.getPluralClassName(team), team.id});
                return null;
            }

            Team localTeam = candidates.size() == 1 ? candidates.get(0) : new Team();

            // Locking:
            if (localTeam.getId() != null) {
                // An already stored team is locked through its own record.
                lock = lockService.lock(
                        LockRequest.exclusive(
                                localTeam,
                                DEFAULT_LOCK_OWNER,
                                true,
                                LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // Creating a lock based on GUID and DiscoverItemId as we do not want to lock a team in different
                // inventories
                String lockUuid = createLockUuid(di, team);
                // A new team has no record id yet, so the key comes from createLockUuid, and two
                // discover calls for the same Graph team and discovery item request the same key.
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
                        LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            // When the lock is refused, the warning names the blocking activity and the team is
            // returned unchanged; for a new team this is the fresh, unsaved instance, and finally
            // still runs.
            if (lock.notGranted()) {
                alerter.l7warn(
                        "office365.services.discovery.item.cannot.lock",
                        new Object[]{displayName,
                                Office365Utils.getClassName(team),
                                Office365Utils.getClassName(team),
                                LockUtils.getBlockingActivity(lock, gr)});

                return localTeam;
            }

            // guid and added are set only for an unsaved record, so a stored team keeps its
            // original added timestamp.
            if (localTeam.getId() == null) {
                // New instance
                localTeam.setGuid(team.id).setAdded(request.getTimestamp());
            }

            // The discovery item and type group are taken from the request on every run, so a
            // re-run with a different type group overwrites the stored one.
            localTeam.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());
            // Members are fetched for the team id through the request's Exchange Graph service
            // while the lock is held, and they replace the stored list on each run.
            List<String> members = request.getExchangeGraphService().getMembersOfTeam(
                    team.id,
                    request.getMailboxTypeMap());
            localTeam.setMembers(members);

            // Normal
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            // Every team that reaches this point is set NORMAL, which overrides any condition set
            // earlier through setCondition.
            localTeam.setCondition(condition);

            localTeam
                    .setName(team.displayName)
                    .setWebUrl(team.webUrl)
                    .setUpdated(request.getTimestamp());

            // Save and the end message run in order inside the write callback, so the end message
            // is logged only after save returned without throwing.
            gr.write(() -> {
                gr.save(localTeam);

                alerter.l7info(
                        Options.prefixedBy(new Identifiable[]{di}),
                        "office365.services.discovery.item.end",
                        new Object[]{displayName, Office365Utils.getClassName(team), localTeam.toString()});
            });

            return localTeam;

        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            // Runs on every exit once a lock result exists, including the refused-lock return and
            // any exception thrown after locking.
            if (lock != null)
                lockService.unlock(lock);
        }
    }

    /**
     * Used to detect the origin of the synchronization object
     * 
     * @param itemGuid
     * @return
     * @throws Office365DiscoveryServiceException
     */
    public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
        try {
            // Looks up a single Team by guid alone, across all discovery items, and returns the id
            // of its discovery item, or null when no team matches.
            Team item = gr
                    .getSingleByAttribute(Team.class, null, new Object[]{"guid", itemGuid});
            return item != null ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) { throw new Office365DiscoveryServiceException(t); }
    }

    /**
     * Joins the Graph team id and the discovery item id with an underscore: team id abc under
     * discovery item 42 gives abc_42, while the same team under discovery item 43 gives abc_43, so
     * the two never share a lock.
     */
    private String createLockUuid(Office365DiscoveryItem di, com.microsoft.graph.models.Team team) {
        return team.id + "_" + di.getId();
    }

    /**
     * Uses the same guid-only single lookup as detectSourceAccount but returns the Team itself.
     */
    public Team getByGuid(String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(Team.class, null, new Object[]{"guid", guid});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
