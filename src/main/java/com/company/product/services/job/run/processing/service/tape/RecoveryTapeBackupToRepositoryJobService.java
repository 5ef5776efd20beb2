/*
 * Works out which tape savepoints a recovery into a repository must restore, and records them as a
 * RecoveryBackupFromTapeJobObjectState on the job object context for later actions to read. The
 * chosen savepoint is either the one set on the source object or the source backup object's last
 * savepoint. A full savepoint stands alone, while an incremental one is expanded into its
 * full-plus-incremental chain. When the source object names a target backup object, savepoints the
 * target already holds are removed from the list.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToRepositoryJobService extends AbstractRecoveryTapeBackupJobService {
    public RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupObject targetBo = sourceObject.getTargetVid() != null ? InventoryUtils.get(gr, sourceObject.getTargetVid()) : null;

        // With no savepoint vid set on the source object, the source backup object's last
        // savepoint is used.
        Savepoint selectedSp = sourceObject.getSavepointVid() != null ? InventoryUtils.get(gr, sourceObject.getSavepointVid()) : sourceBo.getLastSavepoint();
        List<Savepoint> sourceSavepointChain = new ArrayList<>();
        if (selectedSp.getType() == Savepoint.TYPE.FULL) {
            sourceSavepointChain.add(selectedSp);
        } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
            // The first element of this chain is what is later logged as the root parent.
            sourceSavepointChain = tapeBackupService.getChainFullIncSavepoints(selectedSp);
        } else {
            // Any type other than FULL or INCREMENTAL fails the action before any state is added
            // to the context.
            alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found", selectedSp.toShortString());
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
        }
        // without a target backup object the whole source chain is recovered
        List<Savepoint> spForRecovery;
        if (targetBo == null) {
            spForRecovery = new ArrayList<>(sourceSavepointChain);
        } else {
            // An effectively final copy is needed because sourceSavepointChain is reassigned
            // above, and the anonymous closure can only capture effectively final locals.
            List <Savepoint> finalSourceSavepointChain = sourceSavepointChain;
            spForRecovery = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The target is reattached inside the read closure so that its savepoint list
                    // can be loaded there.
                    BackupObject localTargetItem = gr.reattach(targetBo);
                    List<Savepoint> targetSpList = localTargetItem.getSavepoints();
                    List<Savepoint> spToAdd = new ArrayList<>(1);

                    for (Savepoint sp : finalSourceSavepointChain) {
                        // Savepoints are matched by creation time in milliseconds, not by
                        // identity. For example, with a chain of full at t1 and incremental at t2,
                        // and a target holding a savepoint created at t1, only the t2 incremental
                        // is kept, in chain order.
                        boolean exists = targetSpList.stream().anyMatch(spTarget -> spTarget.getCreated().getMillis() == sp.getCreated().getMillis());
                        if (!exists) {
                            spToAdd.add(sp);
                        }
                    }

                    return (T) spToAdd;

                }
            });
        }

        if (!spForRecovery.isEmpty()) {
            // Within this branch the list is non-empty, so the first recovered savepoint is the
            // one logged.
            Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
            alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(), selectedSp.toShortString(), rootParentSp.toShortString(),
                    spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
        } else {
            alerter.l7info("services.tape.job.no.recovery.points");
        }

        // The state is stored even when the list is empty, so later actions receive an empty list
        // rather than no state.
        RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);
        request.getContext().addActionState(runJobObjectState);

        return RunJobObjectActionResponse.succeeded();
    }

}
