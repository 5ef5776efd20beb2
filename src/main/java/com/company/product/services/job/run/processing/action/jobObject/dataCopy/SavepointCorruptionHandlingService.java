/*
 * Both public checks go through detect. It answers true only when the response result is FAILED,
 * the reattached source object has a target vid, and that target has savepoints and is
 * identifiable. SavepointService must also report its last savepoint corrupted or not found. A
 * positive answer also writes a localized warning prefixed by the job object, naming the target
 * and the check state. Any exception during the lookup is reported and counts as no corruption, so
 * a failing check never leads to the extra run.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tells a data copy whether its failed plugin call failed on a corrupted or missing savepoint of
 * the target: the backup the copy adds to, or the replica VM it updates. The caller then runs the
 * call once more, so the plugin can build on a sound savepoint.
 */
@Service
public class SavepointCorruptionHandlingService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointService savepointService;

    /**
     * True when the copy failed and the last savepoint chain of the job object's target backup is
     * corrupted or missing.
     */
    public boolean detectBackup(SourceObject sourceObject, RunDataCopyResponse response, EventConstants.ACTIVITY activity) {
        // Performs the same check as detectVm; the target vid of the source object decides what is
        // examined.
        return detect(sourceObject, response);
    }

    /**
     * True when the replication failed and the last savepoint chain of the replica VM is corrupted
     * or missing.
     */
    public boolean detectVm(SourceObject sourceObject, RunDataCopyResponse response) {
        return detect(sourceObject, response);
    }

    private boolean detect(SourceObject sourceObject, RunDataCopyResponse response) {
        // A null argument, or any result other than FAILED (success included), ends the check
        // before any lookup.
        if (sourceObject == null || response == null || response.getResult() != JobObjectRunStrategy.ACTION_RESULT.FAILED) {
            return false;
        }
        try {
            SourceObject localSourceObject = gr.reattach(sourceObject);
            // A vanished object, or one without a target vid, has no savepoints to examine.
            if (localSourceObject == null || localSourceObject.getTargetVid() == null) {
                return false;
            }
            Object target = InventoryUtils.get(gr, localSourceObject.getTargetVid());
            // The target must be both HasSavepoints and Identifiable to satisfy the intersection
            // type; a target lacking either counts as not corrupted.
            if (!(target instanceof HasSavepoints) || !(target instanceof Identifiable)) {
                return false;
            }
            // The cast cannot fail after the two instanceof checks above. The pair's first value
            // is the verdict and its second the check state shown in the warning.
            Pair<Boolean, Savepoint.CHECK_STATE> corrupted = lastSavepointCorruptedOrNotFound((HasSavepoints & Identifiable) target);
            // Boolean.TRUE.equals treats a null verdict as not corrupted.
            if (Boolean.TRUE.equals(corrupted.getOne())) {
                alerter.l7warn(Options.prefixedBy(localSourceObject), "services.jobrunner.jo.action.savepoint.corrupted.retry",
                        ((Identifiable) target).getName(), corrupted.getTwo());
                return true;
            }
        } catch (Exception e) {
            // An exception is reported and falls through to the false below.
            alerter.error(e);
        }
        return false;
    }

    /**
     * Generic so the service receives one argument that is both HasSavepoints and Identifiable.
     */
    private <T extends HasSavepoints & Identifiable> Pair<Boolean, Savepoint.CHECK_STATE> lastSavepointCorruptedOrNotFound(T target)
            throws Exception {
        return savepointService.getLastSavepointCorruptedOrNotFound(target);
    }
}
