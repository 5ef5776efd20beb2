/*
 * Chooses which member of a federated repository receives a backup of a source item. The latest
 * repository of the target object is tried first. Failing that, every remaining member that is not
 * excluded is checked against state, lock, maintenance and free-space rules, and the members that
 * pass become candidates. When more than one passes, FederatedRepositoryPriorityCalculatorService
 * scores them once per priority type, and the candidates map is narrowed in place to the top
 * scorers until one is left. Results come back as SelectFederatedRepositoryResponse, and each
 * check and filter step is logged through the jobs alerter.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FederatedRepositoryMemberSelectorService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private BackupService backupService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    private FederatedRepositoryPriorityCalculatorService federatedRepositoryPriorityCalculatorService;

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    /**
     * Outcome of checking one member: CONDITION_FAILED means a basic requirement failed whatever
     * the space, while SPACE_FAILED means only the free-space check failed; the split lets the
     * selector report an out-of-space failure.
     */
    private enum CHECK_REPOSITORY_RESULT {
        OK,
        CONDITION_FAILED,
        SPACE_FAILED;

        public boolean isSuccess() {
            return OK.equals(this);
        }
        public boolean isOutOfSpace() { return SPACE_FAILED.equals(this); }
    }

    /**
     * Process:
     * <ol>
     *     <li>If the latest repository of the target object is not excluded and passes the basic
     *     and free space requirements, choose it</li>
     *     <li>Otherwise check all remaining, not excluded members against the basic requirements
     *     (state, lock, maintenance) and the free space requirements; the required space is recalculated
     *     as for a full backup. Members passing both are candidates.</li>
     *     <li>No candidate: failed, reported as out of space if every checked member failed only on space.
     *     One candidate: choose it.</li>
     *     <li>More candidates: priority point <b>Filter Process</b>, keeping only the candidates with the
     *     highest point, until one is left:<ol type="a">
     *         <li>By <i>backup chain</i>: repositories holding savepoints of the target object</li>
     *         <li>By <i>concurrent tasks</i>: the most available tasks</li>
     *         <li>By <i>space</i>: the most free space</li>
     *         <li>Finally, by <i>id</i>: the lowest id</li>
     *     </ol></li>
     * </ol>
     *
     * @param frBr Federated Repository Object
     * @param sourceItem Source object for backup process
     * @param targetBackupObject Target backup object to backup
     * @param isFullBackup {@code true} if forced to full backup
     * @param excludedRepositoryIds Excluded repository ids
     * @return Response
     */
    public SelectFederatedRepositoryResponse selectTargetRepositoryMember(
            BackupRepository frBr, Identifiable sourceItem, BackupObject targetBackupObject, boolean isFullBackup,
            List<Long> excludedRepositoryIds
    ) throws FederatedRepositoryMemberSelectorServiceException {
        // Any Throwable raised during selection, including errors from the lookup and statistic
        // services, is logged and rethrown wrapped in the checked selector exception.
        try {
            // Fetch all Federated Repository members
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(frBr);

            // =========================================================================================================
            // Required calculation
            long spaceNeeded = federatedRepositorySpaceUsageStatisticService.calculateRequireSpace(sourceItem,
                    targetBackupObject, isFullBackup);

            // =========================================================================================================
            //  Logging
            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.detect.member.start",
                    sourceItem.toString(),
                    (targetBackupObject != null ? targetBackupObject.toString() : null),
                    isFullBackup,
                    spaceNeeded,
                    repositoryMembers.stream().map(BackupRepository::getName).collect(Collectors.joining(", ")),
                    excludedRepositoryIds
            );

            // =========================================================================================================
            // Step 1: try the latest repository of the target object
            Boolean isAllMemberOutOfSpace = null;
            // With no target object there is no latest repository, so selection starts directly
            // with the member scan.
            if (targetBackupObject != null) {
                // The repository that holds the target object's last savepoint is the one tried
                // first.
                Long lastRepositoryId = targetBackupObject.getLastSavepoint().getActualRepositoryId();
                if (!excludedRepositoryIds.contains(lastRepositoryId)) {
                    BackupRepository br = gr.get(BackupRepository.class, lastRepositoryId);

                    // Check whether the latest repository can be used
                    CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(br, spaceNeeded);
                    alerter.l7info(
                            Options.prefixedBy(frBr),
                            "services.jobrunner.jo.action.repository.detect.member.using.latest",
                            br.getName(),
                            result
                    );

                    // Usable?
                    if (result.isSuccess()) {
                        // availableMemberRemain counts the other members not excluded; e.g. 5
                        // members with 1 excluded id give 5 - 1 - 1 = 3.
                        return SelectFederatedRepositoryResponse
                                .success(br, spaceNeeded)
                                .setAvailableMemberRemain(
                                        repositoryMembers.size() - excludedRepositoryIds.size() - 1
                                );
                    }

                    // Excluding the failed latest repository keeps the member scan from checking
                    // it again; this adds to the caller's list, so the id stays excluded after the
                    // call returns.
                    excludedRepositoryIds.add(br.getId());
                    // Seeds the all-out-of-space flag from this first check: it is true only if
                    // the latest repository failed just on space.
                    isAllMemberOutOfSpace = result.isOutOfSpace();
                }
            }

            // =========================================================================================================
            // Step 2: inspect the remaining members
            // Recalculate space needed for full backup
            if (!isFullBackup) {
                // From here spaceNeeded holds the full-backup figure, and that figure is what
                // success responses from the scan and the priority filter carry.
                spaceNeeded = federatedRepositorySpaceUsageStatisticService.calculateRequireSpace(sourceItem,
                        targetBackupObject, true);
            }

            // Inspect all remain repositories based on basic requirements & availability then filter
            Map<Long, BackupRepository> candidates = new HashMap<>();
            for (BackupRepository member : repositoryMembers) {
                // If member is excluded then skip
                if (excludedRepositoryIds.contains(member.getId())) {
                    continue;
                }

                CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(member, spaceNeeded);

                // Only members which pass the requirements can be a candidate
                if (result.isSuccess()) {
                    candidates.put(member.getId(), member);
                }

                // The flag has three values: null while no member has been checked, true while
                // every checked member failed only on space, and false from the first member that
                // did not. E.g. A SPACE_FAILED then B CONDITION_FAILED gives true, then false, so
                // the failure is reported as a condition failure.
                if (isAllMemberOutOfSpace == null) {
                    isAllMemberOutOfSpace = result.isOutOfSpace();
                } else if (isAllMemberOutOfSpace && !result.isOutOfSpace()){
                    isAllMemberOutOfSpace = false;
                }
            }

            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.check.member.candidate",
                    candidates.size(),
                    candidates.keySet().stream()
                            .map(candidates::get)
                            .map(BackupRepository::getName)
                            .collect(Collectors.joining(", ", "{", "}")),
                    spaceNeeded
            );

            // There are no qualified federated repository member
            if (candidates.isEmpty()) {
                // Null means no member was checked at all, because every member was excluded, and
                // that is reported as a condition failure rather than out of space.
                return SelectFederatedRepositoryResponse.failed(isAllMemberOutOfSpace != null ? isAllMemberOutOfSpace : false);
            }

            // Immediately return because just have one choice
            if (candidates.size() == 1) {
                // This path leaves availableMemberRemain at its default of 0, since no other
                // member qualified.
                return SelectFederatedRepositoryResponse.success(candidates.entrySet().iterator().next().getValue(), spaceNeeded);
            }

            // Call member selector because have more than 1 qualified selector
            return selectRepositoryMember(frBr, candidates, sourceItem, targetBackupObject, excludedRepositoryIds, spaceNeeded);
        } catch (Throwable t) {
            alerter.error(t);
            throw new FederatedRepositoryMemberSelectorServiceException(t);
        }
    }

    /**
     * Order of the filter passes: each later type only breaks ties left by the earlier ones, and
     * DEFAULT comes last because it gives each id its own score.
     */
    private static final List<FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE> pointPriorityTypes = CollectionUtils.arl(
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.BACKUP_CHAIN,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.CONCURRENT_TASK,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.SPACE,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.DEFAULT
    );

    /**
     * Runs the priority passes in pointPriorityTypes order over the candidates map, which the
     * request shares by reference, so each pass scores only the candidates that survived the one
     * before; it returns as soon as zero or one candidate is left.
     */
    private SelectFederatedRepositoryResponse selectRepositoryMember(
            BackupRepository frBr, Map<Long, BackupRepository> candidates, Identifiable sourceItem, BackupObject targetBackupObject,
            List<Long> excludedMemberIds,
            Long spaceNeeded
    ) {
        PriorityCalculatorRequest request = new PriorityCalculatorRequest(
                targetBackupObject,
                sourceItem,
                candidates,
                excludedMemberIds
        );

        // Taken before any filtering, so it counts the qualified candidates other than the one
        // chosen; e.g. 4 candidates give 3.
        int availableMemberRemain = candidates.size() - 1;

        alerter.l7info(
                Options.prefixedBy(frBr),
                "services.jobrunner.jo.action.repository.check.member.point.priority.start",
                getRepositoryMembersInfo(candidates),
                excludedMemberIds
        );

        for (FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE priorityType: pointPriorityTypes) {
            Map<Long, Long> priorityPoint = federatedRepositoryPriorityCalculatorService.calculatePriority(priorityType, request);
            // Both strings are built before filterCandidates runs, because it removes entries from
            // priorityPoint and candidates; the log then shows the full scores and the set before
            // the pass.
            String priorityPointResult = priorityPoint.toString();
            String beforeCheckingCandidates = getRepositoryMembersInfo(candidates);

            filterCandidates(candidates, priorityPoint);

            String remainCandidates = getRepositoryMembersInfo(candidates);
            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.check.member.point.priority.filter",
                    priorityType,
                    beforeCheckingCandidates,
                    priorityPointResult,
                    remainCandidates
            );

            // Empty? then immediately return
            if (candidates.size() == 0) {
                return SelectFederatedRepositoryResponse.failed();
            }

            // Singular? then no need to find the best for repository
            if (candidates.size() == 1) {
                return SelectFederatedRepositoryResponse
                        .success(candidates.entrySet().iterator().next().getValue(), spaceNeeded)
                        .setAvailableMemberRemain(availableMemberRemain);
            }
        }

        // Reached only if two or more candidates are still tied after the DEFAULT pass, and
        // reported as a condition failure.
        return SelectFederatedRepositoryResponse.failed();
    }

    /**
     * Formats each repository through the localized member-info message with its id and name,
     * joined as "[a, b]".
     */
    private String getRepositoryMembersInfo(Map<Long, BackupRepository> repositoryMap) {
        return repositoryMap.keySet().stream().map(repositoryMap::get)
                .map(br -> Lang.get(
                        "services.jobrunner.jo.action.repository.check.member.info",
                        br.getId(), br.getName()
                ))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Keeps only the candidates whose id holds the highest point in priorityPoint, and ties keep
     * every top scorer. E.g. space points {1: 50, 2: 80, 3: 80} keep repositories 2 and 3. Ids
     * missing from priorityPoint are removed too.
     */
    private void filterCandidates(
            Map<Long, BackupRepository> candidates,
            Map<Long, Long> priorityPoint
    ) {
        // An empty score map, as the backup-chain pass returns when there is no target object,
        // leaves the candidates untouched instead of removing them all, and it keeps the max()
        // below from running on an empty stream.
        if (priorityPoint.size() == 0) {
            return;
        }

        // find maximum priority point
        Long maxPoint = priorityPoint.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .get()
                .getValue();

        // priorityPoint is trimmed in place to the top scorers and then serves as the set of ids
        // to keep.
        priorityPoint.entrySet().removeIf(en -> !maxPoint.equals(en.getValue()));

        // remove candidates
        Iterator<Map.Entry<Long, BackupRepository>> it = candidates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BackupRepository> entry = it.next();
            BackupRepository br = entry.getValue();

            if (!priorityPoint.containsKey(br.getId())) {
                it.remove();
            }
        }
    }

    /**
     * Runs the basic and the space checks, each logging its details, then combines them: both
     * passing gives OK, basic pass with space fail gives SPACE_FAILED, and any basic failure gives
     * CONDITION_FAILED.
     */
    private CHECK_REPOSITORY_RESULT canUseRepositoryForBackup(
            BackupRepository br, Long spaceNeeded
    ) {
        boolean isValidCondition = isValidBasicRequirements(br);

        // Runs even when the basic checks fail, so the free-space log is written for every member
        // checked.
        boolean isValidSpace = isValidFreeSpaceRequirements(br, spaceNeeded);
        boolean isValid = isValidCondition && isValidSpace;
        boolean isOutOfSpace = isValidCondition && !isValidSpace;
        CHECK_REPOSITORY_RESULT result = isValid ?
                CHECK_REPOSITORY_RESULT.OK :
                (isOutOfSpace ? CHECK_REPOSITORY_RESULT.SPACE_FAILED : CHECK_REPOSITORY_RESULT.CONDITION_FAILED);

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.check.member.condition.result",
                br.getName(),
                result
        );

        return result;
    }

    private boolean isValidBasicRequirements(BackupRepository br) {
        // The single & evaluates isValidType even when the state check fails, while && stops at
        // the first later failure, so the lock and maintenance lookups are skipped for a member in
        // a bad state.
        return isValidState(br) & isValidType(br)
                && isValidLock(br)
                && isNotInMaintenance(br);
    }

    private boolean isValidFreeSpaceRequirements(BackupRepository br, Long spaceNeeded) {
        // Both limits must hold: free space must reach the system-wide minimum setting and also
        // the space needed. E.g. a 10 GB minimum and 60 GB needed fail with 50 GB free.
        long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        long currentFreeSpaceByte = federatedRepositorySpaceUsageStatisticService.getFreeSpace(br);
        boolean isValid = currentFreeSpaceByte >= minFreeSpaceByte && currentFreeSpaceByte >= spaceNeeded;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.free.space",
                minFreeSpaceByte,
                currentFreeSpaceByte,
                spaceNeeded,
                isValid
        );

        return isValid;
    }

    /**
     * Places no restriction on the type: every repository passes.
     */
    private boolean isValidType(BackupRepository br) {
        // No condition for this case, leave it
        return true;
    }

    private boolean isValidState(BackupRepository br) {
        boolean isAccessible = br.isAccessible();
        // A repository that is not attached still counts as attached when its transporter host was
        // auto powered off.
        boolean isAttached = br.getStateInfo().getAttached() || br.getTransporterHost().getStateInfo().getWasAutoPoweredOff();
        // Being locked as a federated repository member disqualifies it here, apart from the
        // exclusive lock checked in isValidLock.
        boolean isLocked = br.isFederatedRepositoryMemberLocked();

        boolean isValid = isAccessible && !isLocked && isAttached;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.state",
                isAccessible,
                isLocked,
                isAttached,
                isValid
        );

        return isValid;
    }

    private boolean isValidLock(BackupRepository br) {
        // Only the exclusive-lock state is consulted.
        boolean isExclusive = lockService.isLockedExclusive(br);
        boolean isValid = !isExclusive;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.exclusive.lock",
                isExclusive, isValid
        );

        return isValid;
    }

    private boolean isNotInMaintenance(BackupRepository br) {
        // Looks up the single operation registered for the repository's inventory id. Only a
        // MaintenanceOperation disqualifies, and with no operation the instanceof test is false,
        // so the member stays valid.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        boolean isOnMaintenance = operation instanceof MaintenanceOperation;
        boolean isValid = !isOnMaintenance;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.maintenance",
                isOnMaintenance, isValid
        );

        return isValid;
    }
}
