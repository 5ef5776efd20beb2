/*
 * Rewrites the stored metadata of each savepoint in a list so that its expiration date is recorded
 * as the expiry and job retention is turned off. Each savepoint is locked with the edit-metadata
 * reason while its new metadata is built and saved, then unlocked.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateSavepointMetadataOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Each id is handled independently, and errors inside updateMetadata are logged there, so one
     * bad savepoint does not stop the rest; this catch covers failures outside it, such as a null
     * list.
     */
    public void run(List<Long> savepointExpirationList) {
        try {
            savepointExpirationList.forEach(spId -> updateMetadata(spId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateMetadata(Long spId) {
        LockResult lockResult = null;
        try {
            Savepoint savepoint = gr.get(Savepoint.class, spId);
            lockResult = lockService.lock(savepoint,
                    LockOwner.create("services.backup.repo.lock.sp.edit.meta"),
                    LockingConstants.LOCK_REASON.EDIT_SAVEPOINT_METADATA);
            // setUseJobRetention(false) makes the savepoint's own expiration date, not the job's
            // retention, the source of the expiry written to the metadata.
            byte[] savepointMetadata = savepointService.editSavepointMetadata(new EditSavepointMetadataRequest(savepoint)
                    .setExpired(savepoint.getExpirationDate()).setUseJobRetention(false));
            savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // This runs even when loading or locking failed, and in that case lockResult is still
            // null.
            lockService.unlock(lockResult);
        }
    }

}
