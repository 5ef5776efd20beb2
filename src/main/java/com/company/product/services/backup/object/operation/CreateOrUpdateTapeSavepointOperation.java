/*
 * Builds and updates TapeBackup parts, the per-cartridge records of a savepoint, and attaches tape
 * savepoints to a backup object. addOrUpdateTapeSavepoint finds a savepoint by backup object and
 * creation time. If there is none, it wraps a new one through the hvType integration. Either way
 * it adds one new part. createPart and updatePart are also used by the backup object operation and
 * never persist anything themselves.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateTapeSavepointOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Runs in its own transaction and wraps any failure in BackupObjectServiceException, rolling
     * back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Savepoint addOrUpdateTapeSavepoint(TapeCartridge cartridge, BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint)
            throws BackupObjectServiceException {
        try {
            // The backup object is reattached so that its lazy savepoint list can be modified and
            // saved in this new transaction.
            backupObject = gr.reattach(backupObject);
            // if savepoint already exist then add new TAPE_BACKUP item
            Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null,
                    "backupObjectSavepointId", backupObject.getId(), "created", pluginSavepoint.getCreated());
            // The part is built before the lookup result is checked, so it may hold a null
            // savepoint until the create path sets it.
            TapeBackup tapeBackup = createPart(cartridge, backupObject, sp, pluginSavepoint);

            // New savepoint: it gets a one-part list, is added to the backup object, names the
            // object and is persisted by saving the backup object.
            if (sp == null) {
                sp = wrapTapeSavepoint(cartridge, backupObject, pluginSavepoint);
                List<TapeBackup> savepointTapes = new ArrayList<>(1);
                tapeBackup.setSavepoint(sp);
                savepointTapes.add(tapeBackup);
                sp.setTapeBackups(savepointTapes);
                backupObject.getSavepoints().add(sp);
                backupObject.setName(sp.getName());
                gr.save(backupObject);
            } else {
                // Existing savepoint: the type is overwritten from the plugin even when it is
                // UNKNOWN, and a further part is appended without checking for a matching part.
                sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, pluginSavepoint.getType()));
                sp.getTapeBackups().add(tapeBackup);
                gr.save(sp);
            }
            return sp;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Copies the plugin's identifier, "last" flag and sizes into an unsaved TapeBackup bound to
     * the given cartridge and savepoint, and logs a lifecycle discovery.
     */
    public TapeBackup createPart(TapeCartridge cartridge, BackupObject bo, Savepoint sp, AbstractPluginSavepoint psp) {
        alerterBackupLifecycle.l7info("services.tape.bo.sp.part.lifecycle.discover",psp.getLast(), psp.getTapeBackupUuid(),bo.getUuid());
        return new TapeBackup()
                .setTapeCartridge(cartridge)
                .setSavepoint(sp)
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setLast(psp.getLast())
                .setConsumedSize(psp.getConsumedSize())
                .setUncompressedSize(psp.getUncompressedSize());

    }

    /**
     * Overwrites the plugin-derived fields of an existing part and resets its check state to
     * NEUTRAL. The cartridge and savepoint are kept, and the caller must persist the change.
     */
    public void updatePart(TapeBackup existedTapeBackup, AbstractPluginSavepoint psp) {

        existedTapeBackup
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setLast(psp.getLast())
                .setConsumedSize(psp.getConsumedSize())
                .setUncompressedSize(psp.getUncompressedSize())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
    }

    /**
     * Delegates to the integration registered for the backup object's hvType.
     */
    private Savepoint wrapTapeSavepoint(TapeCartridge cartridge, BackupObject bo, AbstractPluginSavepoint psp) {
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
        return integration.wrapTapeSavepoint(cartridge, psp);
    }

}
