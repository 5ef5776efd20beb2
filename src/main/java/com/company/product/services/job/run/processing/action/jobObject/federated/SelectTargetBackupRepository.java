/*
 * Picks which member of a federated backup repository receives a backup or file-level job object,
 * and records the space reserved for that choice. The main run resolves the source object's target
 * storage. Only when that target is a federated BackupRepository and licensing allows it, the run
 * asks SelectBackupModeService whether the backup is full, then asks the member selector for a
 * member, excluding members chosen before. The result is stored as a FederatedBackupState action
 * state in the job object run context, where later runs of this action read it to skip or retry.
 * postRun reads the same state to release the space that the main run added to the space usage
 * statistics, so the two calls must run in that order.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError362;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectTargetBackupRepository.BEAN_NAME)
@Scope("prototype")
public class SelectTargetBackupRepository extends AbstractJobObjectAction
        implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "SelectTargetBackupRepository";

    /**
     * Checked by assertSupportedJob at the start of run; anything it throws lands in the outer
     * catch, which fails the action with retry disabled.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;
    @Autowired
    private SelectBackupModeService selectBackupModeService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private BrandingResolver brandingResolver;


    /**
     * Result depends on the target. A target that is not a federated BackupRepository is skipped
     * and no state is stored. A missing licence fails after raising EventError342. A first
     * selection, or a requested retry, succeeds. A prior selection without a retry request is
     * skipped. Any throwable fails with setCanRetry(false).
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // check enough information passed to make necessary logic
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            String targetStorageVid = sourceObject.getTargetStorageVid();
            // The target vid may name a plain storage or a repository; only a BackupRepository can
            // be federated, so anything else falls through to the final skipped response.
            Identifiable target = InventoryUtils.getExisting(gr, targetStorageVid);
            if (target instanceof BackupRepository) {
                BackupRepository br = (BackupRepository) target;
                if (br.isFederatedRepository()) {
                    try {
                        if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
                            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError342(job, sourceItem, (BackupRepository) target, describe(job), brandingResolver));
                            return RunJobObjectActionResponse.failed();
                        } else {
                            // Set by an earlier run of this action for the same job object; null
                            // means no member has been selected yet.
                            FederatedBackupState previousState = jobObjectRunContext.getActionState(FederatedBackupState.class);
                            // skip this step if a target was already selected and no retry with another target is requested
                            if (previousState == null || previousState.isRetryToSelectOtherTargetRepository()) {
                                // The full-or-incremental decision is computed here only to be
                                // passed as isFullBackup to the member selector.
                                SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(request.getParentContext().getJobExecutionId(), job, sourceObject, request.getParentContext().getJobRunStatistics().getJobStarted(), false);
                                // Stores the state so that postRun, and any later run of this
                                // action on retry, can read the selected member and the history of
                                // tried members.
                                jobObjectRunContext.addActionState(getFederatedRepositoryBackupState(job, br, sourceObject, response.isFullBackup(), previousState));
                                return RunJobObjectActionResponse.succeeded();
                            } else {
                                alerter.l7error(Options.prefixedBy(br), "services.jobrunner.jo.action.repository.select.target.skipped", previousState.toString());
                                return RunJobObjectActionResponse.skipped();
                            }
                        }
                    } catch (Throwable t) {
                        // Covers selection failures, including the
                        // FederatedRepositoryMemberSelectorService exception thrown when no member
                        // can be chosen, so an unusable federated repository fails without retry.
                        alerter.error(t);
                        return RunJobObjectActionResponse.failed(t).setCanRetry(false);
                    }
                }
            }
            // Reached for non-repository and non-federated targets; because no
            // FederatedBackupState is stored, postRun later finds nothing to release.
            return RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    // selects a federated repository member for the backup object, excluding members already tried
    private FederatedBackupState getFederatedRepositoryBackupState(Job job, BackupRepository frBr, SourceObject sourceObject, boolean isFullBackup, FederatedBackupState previousState) throws Exception {
        BackupObject targetBackupObject = getTargetBackupObject(sourceObject);
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The ids already tried are the selection history of the previous state, so a retry never
        // gets a member it already got. For example, history [5] excludes member 5, and if 7 is
        // selected the history passed on becomes [5, 7].
        List<Long> excludedRepositoryIds;
        if (previousState != null) {
            excludedRepositoryIds = previousState.getSelectedRepositoryIdHistory();
        } else {
            excludedRepositoryIds = new ArrayList<>();
        }
        SelectFederatedRepositoryResponse response = federatedRepositoryMemberSelectorService.selectTargetRepositoryMember(frBr,
                sourceItem,
                targetBackupObject,
                isFullBackup,
                excludedRepositoryIds);

        alerter.l7error(Options.prefixedBy(frBr), "services.jobrunner.jo.action.repository.select.target.finish", response.toString());
        if (!response.isSuccess()) {
            // An out-of-space result raises EventError27 with the configured minimum free space;
            // any other failure raises EventError362. Both cases then throw, so run returns
            // failed.
            if (response.isOutOfSpace()) {
                Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                alarm(new EventError27(job, sourceItem, frBr, minFreeSpaceByte, describe(job, InventoryTypeService.toVid(sourceItem))));
            } else {
                alarm(new EventError362(job, sourceItem, frBr, describe(job)));
            }
            throw new FederatedRepositoryMemberSelectorServiceException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed", frBr.getName(), response.getReason()));
        } else {
            // Reserves the required space against the chosen member for this job run; postRun
            // removes it using the stored target repository.
            federatedRepositorySpaceUsageStatisticService.addSpaceForJobRun(job.getName(), job, sourceItem, response.getBackupRepository(), response.getSpaceRequired());

            // True when the object already has backups and the chosen member differs from the one
            // holding its last savepoint. For example, last savepoint in member 5 and selected
            // member 7 gives true; selected member 5 gives false.
            boolean changeTargetMember = targetBackupObject != null && !response.getBackupRepository().getId().equals(targetBackupObject.getLastSavepoint().getActualRepositoryId());
            // True only when the member changes and none of the object's savepoints lives in the
            // new member. For example, savepoints in members 5 and 5 with 7 selected gives true;
            // if any savepoint is already in 7 it gives false.
            boolean newTargetMemberIsEmpty = changeTargetMember && targetBackupObject.getSavepoints().stream().noneMatch(sp -> sp.getActualRepositoryId().equals(response.getBackupRepository().getId()));
            FederatedBackupState federatedBackupState = new FederatedBackupState()
                    .setFederatedRepository(frBr)
                    .setTargetRepository(response.getBackupRepository())
                    .setChangeTargetMember(changeTargetMember)
                    .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null)
                    .setRetryToSelectOtherTargetRepository(previousState != null && previousState.isRetryToSelectOtherTargetRepository())
                    .setAvailableMemberRemain(response.getAvailableMemberRemain());
            // The history is the exclusion list plus the newly selected id, which is what the next
            // retry excludes.
            federatedBackupState.setSelectedRepositoryIdHistory(excludedRepositoryIds).addSelectedRepositoryIdHistory(response.getBackupRepository().getId());
            alerter.l7info(Options.prefixedBy(frBr), "services.jobrunner.jo.action.repository.select.target.success", federatedBackupState.toString());
            return federatedBackupState;
        }
    }

    /**
     * Returns null when the source object has no target vid, which makes both member-change flags
     * false. Otherwise the backup object is read, and its savepoints are initialized inside the
     * read, so the savepoint stream in getFederatedRepositoryBackupState can walk them after the
     * closure returns.
     */
    private BackupObject getTargetBackupObject(SourceObject sourceObject) throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                gr.initialize(backupObject.getSavepoints());
                return (T) backupObject;
            }
        });
    }

    /**
     * Releases the space reserved by run for the selected target member. When run stored no state,
     * because the target was not federated or selection failed, nothing is released. The result is
     * always succeeded.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);

        if (federatedBackupState != null) {
            federatedRepositorySpaceUsageStatisticService.removeSpaceForJobRun(job.getName(), job, sourceItem, federatedBackupState.getTargetRepository());
        }

        return RunJobObjectActionResponse.succeeded();
    }
}
