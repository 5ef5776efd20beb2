/*
 * Decides, for each object of a backup copy or tape recovery job, whether federated repository
 * handling applies, and records the starting state that later actions read. run reattaches the
 * source object, resolves the source backup's repository and the target storage, and skips when
 * neither side is federated. A federated target without the federated-repository license raises an
 * error event and fails the object. Otherwise a FederatedBackupCopyState is stored in the shared
 * run context. If the context already holds one, the action skips, so a repeated run never resets
 * it. Prototype scope gives each bean lookup a fresh instance.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component(FederatedBackupCopyInitial.BEAN_NAME)
@Scope(value = SCOPE_PROTOTYPE)
public class FederatedBackupCopyInitial
        extends AbstractJobObjectAction
        implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "FederatedBackupCopyInitial";
    /**
     * Only these job types are accepted; assertSupportedJob checks the job against this set.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE
    );

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Anything thrown here, or later in run, reaches the catch block, which fails the
            // object without a retry.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject so = gr.reattach(request.getContext().getSourceObject());
            BackupObject sourceBo = InventoryUtils.get(gr, so.getSourceVid());
            // A source backup that is missing or has no repository leaves sourceBr null, so the
            // source then counts as not federated.
            BackupRepository sourceBr = sourceBo != null && sourceBo.getRepository() != null
                    ? gr.reattach(sourceBo.getRepository()) : null;
            StorageType targetStorage = InventoryUtils.get(gr, so.getTargetStorageVid());

            boolean isSourceFederatedRepository = sourceBr != null && sourceBr.isFederatedRepository();
            // The instanceof check is false for null or for any other StorageType, so only a
            // BackupRepository target can be federated and the cast below is guarded.
            boolean isTargetFederatedRepository = targetStorage instanceof BackupRepository
                    && ((BackupRepository) targetStorage).isFederatedRepository();

            // Neither side is federated, so no federated state is created and later federated
            // actions find nothing in the context.
            if (!isSourceFederatedRepository && !isTargetFederatedRepository) {
                return RunJobObjectActionResponse.skipped();
            }
            // The license is checked only for a federated target; a federated source alone passes
            // without it.
            if (isTargetFederatedRepository && !licensingService.canDo(
                    LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError342(job, sourceBo, (BackupRepository) targetStorage, describe(job),
                                brandingResolver));
                return RunJobObjectActionResponse.failed();
            }

            // A state already in the context comes from an earlier run for this object, and
            // keeping it preserves the data that later actions have accumulated.
            FederatedBackupCopyState previousState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
            if (previousState != null) {
                return RunJobObjectActionResponse.skipped();
            }

            // The history list starts out empty rather than null. Every other field keeps its Java
            // default until later actions set it.
            jobObjectRunContext.addActionState(new FederatedBackupCopyState()
                    .setSourceFederatedRepository(isSourceFederatedRepository)
                    .setTargetFederatedRepository(isTargetFederatedRepository)
                    .setSelectedRepositoryIdHistory(new ArrayList<>())
            );

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // No post-run work is needed.
        return RunJobObjectActionResponse.skipRun();
    }
}
