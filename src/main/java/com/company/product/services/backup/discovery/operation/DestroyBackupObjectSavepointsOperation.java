/*
 * Removes a chosen set of savepoints of one backup object from storage through the plugin
 * RepositoryService, and reports which savepoints count as removed. run reattaches the object's
 * repository and either handles that repository directly or, for a federated repository, groups
 * the savepoints by their actual repository id and runs the single-repository removal once per
 * member, merging the results. The single-repository path marks the local savepoints REMOVED
 * before calling the plugin and rolls the flag back to NEUTRAL if the call throws. It then trusts
 * a confirmed whole-object destroy on a member, or else re-reads the object from storage to find
 * savepoints that survived. Alarms, events and lifecycle log entries are raised or cleared on the
 * way, and a DestroyBackupObjectSavepointResponse carries the removed uuids, ids and repository
 * ids back.
 */
package com.company.product.services.backup.discovery.operation;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_STATE;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.backup.core.event.EventError232;
import com.company.product.services.backup.core.event.EventError404;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObject.REMOVE_ACTION;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.Savepoint.REMOVAL_STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Helper class for easier handling of remove backup object savepoints operation.
 *
 */
@Component
public class DestroyBackupObjectSavepointsOperation {

    /**
     * Message key for the start of a removal; it is also the base for the keys
     * "services.backup.bos.removal.start2" and "...start3", built by appending a number in
     * runSavepointDestroy and filterNonDestroyedSavepoints.
     */
    private static final String LANG_BOS_REMOVAL_START = "services.backup.bos.removal.start";
    /**
     * Failure key, used by the single-repository catch block and when the plugin destroy result is
     * not OK.
     */
    private static final String LANG_BOS_REMOVAL_FAILED = "services.backup.bos.removal.failed";
    /**
     * Resolver used throughout to reattach entities, load repositories by id and run read
     * closures.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Receives the bulk removal-state updates for local savepoints.
     */
    @Autowired
    protected BackupObjectService backupObjectService;
    /**
     * Main alerter for log lines, alarms and events of this operation.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Separate alerter that only records per-savepoint lifecycle entries ("removed").
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Supplies the logged-in user's name when a removal was started by a user.
     */
    @Autowired
    protected AuthenticationService authenticationService;
    /**
     * Injected through the setter, not autowired; get() is called before every plugin call, so it
     * must be set before run is used.
     */
    @Setter
    private TenantLocal<RepositoryService> pluginRepositoryService;

    /**
     * Executes this operation.
     *
     * @param bo      {@link BackupObject} under consideration.
     * @param sps     {@link List} of {@link Savepoint} to remove.
     * @param removeAction {@link BackupObject}'s {@link REMOVE_ACTION}.
     * @param pl      {@link ProgressListener} to use for this operation.
     * @return {@link DestroyBackupObjectSavepointResponse}.
     * @throws BackupDiscoveryServiceException
     */
    public DestroyBackupObjectSavepointResponse run(final BackupObject bo, List<Savepoint> sps, final REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            // The repository is taken from the object and reattached so that its federated flags
            // and name can be read.
            final BackupRepository br = gr.reattach(bo.getRepository());

            // A federated repository holds no savepoints itself, so its removal is split over its
            // members.
            if (br.isFederatedRepository()) {
                return destroyBackupObjectSavepointOfFederatedRepository(br, bo, sps, removeAction, pl);
            }

            return destroyBackupObjectSavepoint(br, bo, sps, removeAction ,pl);
        } catch (Throwable t) {
            // Every Throwable from either path is logged against the object and rethrown wrapped,
            // so callers only see BackupDiscoveryServiceException.
            alerter.l7error(prefixedBy(bo), "services.backup.bos.removal.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Splits the removal by member repository and merges each member's
     * DestroyBackupObjectSavepointResponse into one.
     */
    private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepointOfFederatedRepository(BackupRepository federatedRepository, BackupObject bo, List<Savepoint> sps, final REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {

        try {
            // The start is logged with the federated repository's name before any member is
            // touched.
            alerter.l7info(prefixedBy(bo), "services.backup.fr.bos.removal.start", federatedRepository.getName());

            //We receive a list of savepoint here, but in fact those savepoint may come from different repositories.
            //To work properly we need to split the given savepoint list by actual repository id

            Map<Long, List<Savepoint>> removalMap = new HashMap<>();
            // Example: savepoints A and B on member 5 and C on member 7 give {5:[A,B], 7:[C]};
            // since this is a HashMap, members are processed in no fixed order.
            for (Savepoint sp : sps) {
                Long frmId = sp.getActualRepositoryId();
                if (!removalMap.containsKey(frmId)) {
                    removalMap.put(frmId, new ArrayList<>());
                }
                removalMap.get(frmId).add(sp);
            }

            // actual removed savepoints of this BO from the FRM (Members)
            List<String> finalActuallyRemovedSavepointUuids = new ArrayList<>();
            List<Long> finalActuallyRemovedSavepointIds = new ArrayList<>();
            List<Long> repositoryIdsOfRemovedSavepoint = new ArrayList<>();

            // The lambda cannot throw the checked BackupDiscoveryServiceException, so it is
            // wrapped at the throw below; the first failing member stops the loop, and members
            // already processed keep their removals.
            removalMap.forEach((repositoryMemberId, savepointList) -> {
                    // Each member is loaded by the id stored on its savepoints.
                    BackupRepository frm = gr.get(BackupRepository.class,repositoryMemberId);
                    try {
                        alerter.l7info(prefixedBy(bo), "services.backup.fr.bos.removal.start.member",
                                federatedRepository.getName(), frm.getName());

                        // The single-repository removal runs with only this member's savepoints.
                        DestroyBackupObjectSavepointResponse removalResult = destroyBackupObjectSavepoint(frm, bo, savepointList, removeAction, pl);
                        // Uuids and ids from every member accumulate in shared lists captured by
                        // the lambda.
                        finalActuallyRemovedSavepointUuids.addAll(removalResult.getActuallyRemovedSavepointUuids());
                        finalActuallyRemovedSavepointIds.addAll(removalResult.getActuallyRemovedSavepointIds());

                        // A member's id is recorded only if it reported at least one removed uuid,
                        // so members where nothing was removed are left out.
                        if (!removalResult.getActuallyRemovedSavepointUuids().isEmpty()) {
                            // Backup was successfully removed so we store repository id
                            repositoryIdsOfRemovedSavepoint.add(frm.getId());
                        }

                    } catch (BackupDiscoveryServiceException e) {
                        // Unwrapped again by the outer catch, which wraps the RuntimeException in
                        // a BackupDiscoveryServiceException.
                        throw new RuntimeException(e);
                    }
                }
            );

            // Holds the merged uuids and ids plus the ids of members that removed something.
            return new DestroyBackupObjectSavepointResponse(finalActuallyRemovedSavepointUuids, finalActuallyRemovedSavepointIds, repositoryIdsOfRemovedSavepoint);
        }  catch (Throwable t) {
            // Any failure, including a member's wrapped exception, is rethrown as
            // BackupDiscoveryServiceException.
            throw new BackupDiscoveryServiceException(t);        }

    }

    /**
     * Removes savepoints of the object from one (non-federated or member) repository and returns
     * what counts as removed there.
     */
    private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoint(BackupRepository br, BackupObject bo, List<Savepoint> sps, final REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(prefixedBy(bo), LANG_BOS_REMOVAL_START);
            // Reattaches the object so that later reads of its savepoints and name use the current
            // entity.
            bo = gr.reattach(bo);
            // The repository is converted with useDesiredValues false for the plugin calls below.
            final PluginBackupRepository pbr = toPluginType(br, false);
            // Insertion order keeps the plugin request and the removal log in the order of the
            // input list.
            final Map<String, SavepointDestroyInfo> savepointsToRemove = new LinkedHashMap<>(sps.size());
            // Keyed by the uuids of the input objects; Collectors.toMap throws
            // IllegalStateException on a duplicate uuid, so sps must not repeat a savepoint.
            final Map<String, Savepoint> originalSpMap = sps.stream().collect(Collectors.toMap(Savepoint::getUuid, s -> s));
            final List<Savepoint> originalSavepoints = new ArrayList<>(sps.size());
            final List<Savepoint> notExistingSavepoints = new ArrayList<>();

            //save list of savepoint where we lack access to them so we can properly create Alarms.
            final Set<String> inaccessibleSpUuidSet = sps.stream().filter(sp -> !sp.isAccessible()).map(s -> s.getUuid()).collect(Collectors.toSet());

            final StringBuilder spToRemoveBuilder = new StringBuilder();

            // create SavepointDestroyInfo data
            createDestroyInfo(bo, sps, savepointsToRemove, originalSavepoints, notExistingSavepoints, spToRemoveBuilder);
            // The planned-list line is logged only when at least one savepoint was reattached.
            final String log = spToRemoveBuilder.toString();
            if (!log.isEmpty()) {
                alerter.l7info(prefixedBy(bo), "services.backup.bos.removal.planned.list", log);
            }

            // Stays true unless a whole-object destroy on a member returns OK, in which case
            // storage is not re-read.
            boolean checkRemovedSavepoint = true; //we assume that we need to do checking unless we process correctly FRM
            try {
                // first mark them as removed
                updateSavepointRemovalState(originalSavepoints, Savepoint.REMOVAL_STATE.REMOVED);
                // Example: a member holding 3 of the object's savepoints with 3 being removed
                // destroys the whole backup there; removing 2 of them destroys savepoints one by
                // one.
                if (isRemoveAllSavepointOfFederatedRepoMember(br, bo, savepointsToRemove.size())) {
                    alerter.l7info(prefixedBy(bo), "services.backup.fr.bos.removal.all.savepoint.of.member", bo.getName(), bo.getUuid(), br.getName());
                    // This repository remove all its Savepoint so just remove the whole BO, then we don't need to check result.
                    RepositoryCallResponse removeResponse = runDestroyBackupObjectOfFederatedRepositoryMember(br, bo, savepointsToRemove.values(), removeAction);
                    // Any result other than OK falls through to the storage re-read below.
                    if (removeResponse.isOneOf(REPOSITORY_RESULT.OK)) {
                        checkRemovedSavepoint = false; //we got ok confirmation so we don't need to do any checking
                    }
                } else {
                    // remove savepoints
                    runSavepointDestroy(bo, pl, pbr, savepointsToRemove.values());
                }
            } catch (Throwable t) { // we need to rollback removal state flag in case of exception
                // Rollback to NEUTRAL runs only when the removal call threw; a failing rollback is
                // only logged so the original throwable is the one rethrown.
                try {
                    updateSavepointRemovalState(originalSavepoints, REMOVAL_STATE.NEUTRAL);
                } catch (Throwable x) {
                    alerter.error(x);
                }
                // Reaches the outer catch, which logs the failure and wraps it.
                throw t;
            }

            // When checked, filterNonDestroyedSavepoints also deletes surviving uuids from
            // savepointsToRemove, so that map afterwards holds only savepoints gone from storage;
            // originalSavepoints is then pruned to match.
            if (checkRemovedSavepoint) {
                // A non-OK destroy in runSavepointDestroy is only logged, so this re-read is what
                // decides which savepoints were removed.
                final List<String> nonDestroyed = filterNonDestroyedSavepoints(bo, pbr, savepointsToRemove);
                // create alarms for non-removed savepoints as a result of this removal operation
                createAlarmsForNonDestroyedSavepoints(originalSavepoints, bo, pbr, removeAction, nonDestroyed);

                // build data structures for local entity savepoints removal
                originalSavepoints.removeIf(sp ->  !savepointsToRemove.containsKey(sp.getUuid()));
            }

            // Savepoints that could not be reattached no longer exist locally and are reported as
            // removed.
            final List<String> notExistingSavepointsUuids = notExistingSavepoints.stream().map(Savepoint::getUuid).collect(Collectors.toList());
            alerter.l7info(prefixedBy(bo), "services.backup.bos.removal.succeeded", bo.getName(), savepointsToRemove, notExistingSavepointsUuids);
            // Alarms are cleared only for savepoints that remain in savepointsToRemove, that is,
            // confirmed or assumed removed.
            removeAlarmsForRemovedSavepoints(savepointsToRemove, pbr, originalSpMap);

            // Example: removed {a}, not existing {b}, inaccessible {c} gives {a,b} normally and
            // {a,b,c} for SCHEDULE_RETENTION; the set drops duplicates between these groups.
            final Set<String> actuallyRemovedSavepointUuids = new HashSet<>(savepointsToRemove.keySet());
            actuallyRemovedSavepointUuids.addAll(notExistingSavepointsUuids);
            if (REMOVE_ACTION.SCHEDULE_RETENTION == removeAction) {
                actuallyRemovedSavepointUuids.addAll(inaccessibleSpUuidSet);
            }

            // Ids come from originalSavepoints, which was pruned to removed ones only when the
            // result was checked; after an OK whole-object destroy it still holds every reattached
            // savepoint.
            final List<Long> actuallyRemovedSavepointIds = originalSavepoints.stream().map(Savepoint::getId).collect(Collectors.toList());
            actuallyRemovedSavepointIds.addAll(notExistingSavepoints.stream().map(Savepoint::getId).collect(Collectors.toList()));
            // Only savepoints in originalSavepoints get removal events, so not-existing savepoints
            // add ids to the result without raising events.
            createAlarmsForRemovedSavepoints(originalSavepoints, actuallyRemovedSavepointIds, bo, pbr.getId(), removeAction);

            // The repository id list always holds this repository's id, whether or not anything
            // was removed.
            return new DestroyBackupObjectSavepointResponse(new ArrayList<>(actuallyRemovedSavepointUuids), actuallyRemovedSavepointIds, CollectionUtils.arl(br.getId()));
        } catch (Throwable t) {
            // Logs the failure against the object before wrapping it.
            alerter.l7error(prefixedBy(bo), LANG_BOS_REMOVAL_FAILED, Utils.getDescription(t));
            // Wrapping here means run and the federated path receive a
            // BackupDiscoveryServiceException from this method.
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * True only when br is a federated member and the object's local savepoints on that member
     * number exactly totalRemovingSavepoint.
     */
    private boolean isRemoveAllSavepointOfFederatedRepoMember(BackupRepository br, BackupObject bo, int totalRemovingSavepoint) throws Exception {
        // Non-member repositories always take the per-savepoint destroy.
        if(!br.isFederatedRepositoryMember()){
            return false;
        }

        // The count is read inside a read closure so the object's savepoint collection can be
        // loaded.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = gr.reattach(bo);
                // Compares each savepoint's actual repository id with this member's id and counts
                // the matches.
                Boolean isRemoveAllSavepointOfFederatedRepoMember = backupObject.getSavepoints().stream()
                    .filter(s -> s.getActualRepositoryId().equals(br.getId())).count() == totalRemovingSavepoint;
                // The generic closure returns T, so the Boolean is cast; the caller unboxes it.
                return (T) isRemoveAllSavepointOfFederatedRepoMember;
            }
        });
    }

    /**
     *  Updates local {@link Savepoint} removal state.
     *
     * @param originalSavepoints
     * @param removedState
     * @throws BackupObjectServiceException
     */
    private void updateSavepointRemovalState(final List<Savepoint> originalSavepoints, final REMOVAL_STATE removedState) throws BackupObjectServiceException {
        // An empty list skips the service call.
        if (!originalSavepoints.isEmpty()) {
            backupObjectService.setRemovalState(originalSavepoints, removedState);
        }
    }

    /**
     * Creates {@link SavepointDestroyInfo} for original {@link Savepoint} list.
     *
     * @param bo
     * @param sps
     * @param savepointsToRemove
     * @param originalSavepoints
     * @param skippedSavepoints
     * @param spToRemoveBuilder
     */
    private void createDestroyInfo(BackupObject bo, final List<Savepoint> sps, final Map<String, SavepointDestroyInfo> savepointsToRemove,
                                   final List<Savepoint> originalSavepoints, List<Savepoint> skippedSavepoints, final StringBuilder spToRemoveBuilder) {

        // Fills savepointsToRemove, originalSavepoints and skippedSavepoints and builds the
        // planned-removal text in one pass over sps.
        for (Savepoint sp : sps) {
            // A null result is treated as a savepoint that no longer exists locally.
            final Savepoint spToRemove = gr.reattach(sp);
            if (spToRemove == null) {
                // Skipped savepoints are still reported by the caller as removed, through
                // notExistingSavepoints.
                if (sp != null) {
                    alerter.l7info(prefixedBy(bo), "services.backup.bos.removal.skip", sp.getName(), sp.getUuid(), sp.getCreated(), sp.getCheckState(), sp.getId());
                    skippedSavepoints.add(sp);
                } else {
                    // A null list element is only logged and otherwise ignored.
                    alerter.l7info(prefixedBy(bo), "services.backup.bos.removal.skip1");
                }
                continue;
            }

            // The local check state is mapped to the plugin enum for the destroy info.
            final SAVEPOINT_STATE checkState = toPluginType(spToRemove.getCheckState());
            // Keyed by the reattached uuid; this key is what later lookups against storage and
            // spMap use.
            savepointsToRemove.put(spToRemove.getUuid(), new SavepointDestroyInfo(spToRemove.getUuid(), checkState));
            // The reattached entity, not the input object, is kept for state updates and alarms.
            originalSavepoints.add(spToRemove);

            // Each planned savepoint appends one localized line with name, uuid, creation time,
            // check state and id.
            spToRemoveBuilder.append(Lang.get("services.backup.bos.removal.planned", spToRemove.getName(), spToRemove.getUuid(),
                    spToRemove.getCreated(), spToRemove.getCheckState(), spToRemove.getId()));
        }
    }

    /**
     * Issues <code>destroyBackupSavepoints(_)</code> to underlying {@link RepositoryService}.
     *
     * @param bo
     * @param pl
     * @param pbr
     * @param itemsToRemove
     * @throws BackupDiscoveryServiceException
     */
    private void runSavepointDestroy(BackupObject bo, ProgressListener pl, PluginBackupRepository pbr, final Collection<SavepointDestroyInfo> itemsToRemove) throws BackupDiscoveryServiceException {
        // Adapts the plugin progress callback to the service listener by dividing the reported
        // value by 100 before passing it on.
        com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = p -> pl.report(p / 100);
        // The plugin polls this to learn whether the listener has been stopped.
        StopCheckCallback pluginStop = () -> pl.isStopped();

        // The destroy infos are copied into a new list for the request.
        DestroyBackupSavepointsRequest destroyRequest = new DestroyBackupSavepointsRequest(pbr, pluginPl, pluginStop, bo.getUuid(), new ArrayList<>(itemsToRemove));
        // The object's source type is converted to the plugin type for the call.
        RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackupSavepoints(destroyRequest, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
        // Logs under the key "services.backup.bos.removal.start2" with the raw plugin response.
        alerter.l7info(prefixedBy(bo), LANG_BOS_REMOVAL_START + 2, String.valueOf(repoResponse));

        // A non-OK result is only logged, not thrown; the caller still re-reads storage to find
        // survivors.
        RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
        if (response.getResult() != REPOSITORY_RESULT.OK) {
            alerter.l7error(prefixedBy(bo), LANG_BOS_REMOVAL_FAILED, String.valueOf(response.getResult()));
        }
    }

    /**
     * Removes whole backup object from federated repository member.
     *
     * @param br {@link BackupRepository} of the federated repository member.
     * @param bo {@link BackupObject} under consideration.
     * @param removedMap {@link Collection} of {@link SavepointDestroyInfo} to remove.
     * @param removeAction {@link BackupObject}'s {@link REMOVE_ACTION}.
     * @return {@link RepositoryCallResponse}.
     * @throws Exception
     */
    private RepositoryCallResponse runDestroyBackupObjectOfFederatedRepositoryMember(BackupRepository br, BackupObject bo, final Collection<SavepointDestroyInfo> removedMap, final REMOVE_ACTION removeAction) throws Exception {
        // Destroys the whole backup on a member and returns the translated result so the caller
        // can decide whether to re-read storage.
        String uuid = bo.getUuid();
        alerter.l7info(prefixedBy(br), "services.backup.bo.removal.start", bo.getName(), uuid);


        // fires command to removes whole backup object
        PluginBackupRepository pbr = toPluginType(br, false);
        // The destroy targets the entire backup by uuid, not the individual savepoints.
        RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType((bo.getSourceType())));
        alerter.l7info(prefixedBy(br), "services.backup.bo.removal.start2", uuid,  String.valueOf(repoResponse));
        RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

        // Lifecycle entries are written per savepoint only on an OK result; otherwise none are
        // written here.
        if(response.getResult() == REPOSITORY_RESULT.OK){
                removedMap.forEach( sp -> {
                    alerterBackupLifecycle.l7info(prefixedBy(bo), "services.bo.sp.lifecycle.removed", sp.getUuid(), bo.getUuid(), removeAction);
                });
        }

        // Severity and message key both follow the result: INFO with the succeeded key on OK,
        // WARNING with the failed key otherwise.
        alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING, prefixedBy(br),
                response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed", uuid, response);
        return response;

    }

    /**
     * Fetches current {@link BackupObject} from underlying {@link RepositoryService} and
     * builds {@link List} of {@link Savepoint} uuids which were not removed successfully.
     *
     * @param bo
     * @param pbr
     * @param removedMap
     * @return {@link List} of {@link Savepoint} uuids which were not actually removed from storage.
     * @throws BackupDiscoveryServiceException
     */
    private List<String> filterNonDestroyedSavepoints(BackupObject bo, PluginBackupRepository pbr, Map<String, SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {
        // Reads the object back from storage to see which of the requested savepoints are still
        // listed.
        GetBackupObjectResponse objectResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);

        final List<String> nonDestroyed = new ArrayList<>();

        // Logs under the key "services.backup.bos.removal.start3" with the raw response.
        alerter.l7info(prefixedBy(bo), LANG_BOS_REMOVAL_START + 3, String.valueOf(objectResponse));

        // Example: removedMap {a,b,c} with storage still listing b and d gives nonDestroyed [b]
        // and leaves removedMap {a,c}; d is ignored as it was not requested.
        if (objectResponse.isSuccess() && objectResponse.getBackupObject() != null) {
            for (AbstractPluginSavepoint sp : objectResponse.getBackupObject().getSavepoints() ) {
                if (removedMap.containsKey(sp.getUuid())) {
                    nonDestroyed.add(sp.getUuid());
                    removedMap.remove(sp.getUuid());
                }
            }
        }

        // When the read fails, every requested savepoint counts as non-destroyed and the map is
        // emptied, so none are treated as removed.
        if (!objectResponse.isSuccess()) {
            nonDestroyed.addAll(removedMap.keySet());
            removedMap.clear();
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(objectResponse);
            alerter.l7error(prefixedBy(bo), "services.backup.bos.removal.failed2", String.valueOf(response.getResult()));
        } else if (objectResponse.getBackupObject() == null) {
            alerter.l7error(prefixedBy(bo), "services.backup.bos.removal.failed3");
        }

        // Returned in storage order, holding only uuids that were requested.
        return nonDestroyed;
    }

    /**
     * Converts {@link BackupRepository} to {@link PluginBackupRepository}.
     *
     * @param br
     * @param useDesiredValues
     * @return
     * @throws Exception
     */
    public PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues) throws Exception {
        // The repository is reattached and converted inside a read closure so its related data can
        // be loaded.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository reattached = gr.reattach(br);
                return (T) PluginDtoHelperService.toPluginType(gr, reattached, useDesiredValues);
            }
        });
    }

    /**
     * Converts {@link Savepoint.CHECK_STATE} to {@link SAVEPOINT_STATE}.
     *
     * @param originalCheckState
     * @return {@link SAVEPOINT_STATE}
     */
    private SAVEPOINT_STATE toPluginType(Savepoint.CHECK_STATE originalCheckState) {
        SAVEPOINT_STATE checkState;
        // VERIFIED and CORRUPTED map to the same plugin states; every other check state becomes
        // NEUTRAL.
        switch (originalCheckState) {
            case VERIFIED:
                checkState = SAVEPOINT_STATE.VERIFIED;
                break;
            case CORRUPTED:
                checkState = SAVEPOINT_STATE.CORRUPTED;
                break;
            default:
                checkState = SAVEPOINT_STATE.NEUTRAL;
        }
        return checkState;
    }

    /**
     * Creates {@link Alarm} for non-destroyed savepoints.
     *
     * @param originalSavepoints
     * @param bo
     * @param pluginBackupRepository
     * @param removeAction
     * @param nonDestroyed
     * @throws AuthenticationServiceException
     * @throws EventServiceException
     */
    private void createAlarmsForNonDestroyedSavepoints(List<Savepoint> originalSavepoints, BackupObject bo, PluginBackupRepository pluginBackupRepository, final REMOVE_ACTION removeAction, final List<String> nonDestroyed) throws AuthenticationServiceException, EventServiceException {
        // Creates one EventError232 warning per requested savepoint that storage still lists.
        if (CollectionUtils.isNotNullAndNotEmpty(originalSavepoints)) {
            // originalSavepoints is not yet pruned here, so matching on uuid picks the survivors.
            final List<Savepoint> notRemovedSavepoints = originalSavepoints.stream().filter(s -> nonDestroyed.contains(s.getUuid())).collect(Collectors.toList());

            // Removals other than BULK_REMOVE and MANUALLY are attributed to the system; those two
            // name the logged-in user.
            final String initiatedBy = REMOVE_ACTION.BULK_REMOVE != removeAction && REMOVE_ACTION.MANUALLY != removeAction
                    ? Lang.get("notification.error232.by.system") : Lang.get("notification.error232.by.user", authenticationService.getLoggedUser().getName());
            final Long pluginRepoId = pluginBackupRepository.getId();


            for (Savepoint sp : notRemovedSavepoints) {

                final Long savepointId = sp.getId();
                //  check for existing alarm if so then dismiss it
                if (alerter.existNotDismissed(savepointId, pluginRepoId, EventError232.class)) {
                    alerter.clearAlarmsByLRParam(pluginRepoId, savepointId);
                }

                // The creation time is formatted for the alarm text.
                final String timestamp = RenderingUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3());
                // Raised as a warning alarm against the plugin repository id and savepoint id.
                alerter.alarmWarning(SOURCE.BACKUP, new EventError232(pluginRepoId, sp.getId(), bo.getName(), timestamp, initiatedBy));
            }
        }
    }

    /**
     * Creates {@link Alarm} for removed savepoints.
     *
     * @param originalSavepoints
     * @param actuallyRemovedSavepointIds
     * @param bo
     * @param pluginRepoId
     * @param removeAction
     * @throws AuthenticationServiceException
     */
    private void createAlarmsForRemovedSavepoints(List<Savepoint> originalSavepoints, List<Long> actuallyRemovedSavepointIds, BackupObject bo, Long pluginRepoId, final REMOVE_ACTION removeAction) throws AuthenticationServiceException {
        // Nothing to report when either list is null or empty.
        if (CollectionUtils.isNullOrEmpty(originalSavepoints) || CollectionUtils.isNullOrEmpty(actuallyRemovedSavepointIds)) {
            return;
        }

        // Same attribution rule as for error alarms, using the EventError404 message keys.
        final String initiatedBy = REMOVE_ACTION.BULK_REMOVE != removeAction && REMOVE_ACTION.MANUALLY != removeAction
                ? Lang.get("notification.error404.by.system") : Lang.get("notification.error404.by.user", authenticationService.getLoggedUser().getName());

        // Matches on id, so only reattached savepoints present in the removed-id list get events.
        final List<Savepoint> removedSavepointList = originalSavepoints.stream().filter( s -> actuallyRemovedSavepointIds.contains(s.getId())).collect(Collectors.toList());

        for (Savepoint sp : removedSavepointList) {

            final Long savepointId = sp.getId();

            final String timestamp = RenderingUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3());
            // A removal is an informational event rather than an alarm.
            alerter.eventInfo(SOURCE.BACKUP, new EventError404(pluginRepoId, savepointId, bo.getName(), timestamp, initiatedBy));
            // Also records the removal in the lifecycle log with the removal action.
            alerterBackupLifecycle.l7info(prefixedBy(bo),  "services.bo.sp.lifecycle.removed", sp.getUuid(), bo.getUuid(), removeAction);
        }
    }

    /**
     * Removes {@link Alarm}s for removed savepoints.
     *
     * @param savepointsToRemove
     * @param pluginBackupRepository
     * @param spMap
     */
    private void removeAlarmsForRemovedSavepoints(Map<String, SavepointDestroyInfo> savepointsToRemove, PluginBackupRepository pluginBackupRepository, Map<String, Savepoint> spMap) {
        // A null or empty map means no alarms to clear.
        if(savepointsToRemove == null || savepointsToRemove.isEmpty()) {
            return;
        }
        // Each uuid is looked up among the input savepoints to get the savepoint id, and alarms
        // for that repository and savepoint are removed.
        savepointsToRemove.forEach((k, v) -> alerter.removeAlarmsByLRParam(pluginBackupRepository.getId(), spMap.get(v.getUuid()).getId()));
    }

}
