/*
 * Records in the database a backup object found on a tape cartridge. run builds a discovery
 * request from the cartridge and the plugin backup object and passes it to discoverBackupObject.
 * That method checks the object, logs its savepoints, creates or updates the backup object through
 * the backup object service, and marks the cartridge as BACKUP. It then decrypts the object's hash
 * and reads the stored savepoints back for a log line. Any failure is logged as an error and
 * rethrown as TapeCartridgeServiceException, which run wraps again.
 */
package com.company.product.services.tape.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.call.DiscoverBackupObjectRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This component accounts a backup object found on a tape cartridge together with its savepoints
 */
@Component("AccountTapeBackupObjectOperation")
public class AccountTapeBackupObjectOperation {
    /**
     * An object to send messages to UI
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    /**
     * Generic resolver to work with the database
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Tape cartridge service
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Back up object service
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * This method accounts the backup object from the request on its {@link TapeCartridge}: the backup object and its savepoints
     * are created or updated in the database and the tape cartridge state is set to backup.
     *
     * @param request {@link AccountTapeBackupObjectRequest}
     * @return {@link AccountTapeBackupObjectResponse}
     * @throws TapeBackupServiceException in case of error at updating data
     */
    public AccountTapeBackupObjectResponse run(AccountTapeBackupObjectRequest request) throws TapeBackupServiceException {
        // Everything, Errors included, is wrapped in TapeBackupServiceException, so a discovery
        // failure reaches the caller wrapped twice.
        try {
            DiscoverBackupObjectRequest discoverBackupObjectRequest = new DiscoverBackupObjectRequest(
                    request.getTapeCartridge(), request.getBackup());
            BackupObject bo = discoverBackupObject(discoverBackupObjectRequest);
            return new AccountTapeBackupObjectResponse().setBo(bo);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    public BackupObject discoverBackupObject(DiscoverBackupObjectRequest request) throws TapeCartridgeServiceException {
        TapeCartridge tapeCartridge = request.getTapeCartridge();
        // Declared outside the try so the error log can use it. It stays null if the failure
        // happens before it is set.
        String initialName = null;
        try {
            AbstractPluginBackupObject pbo = request.getPbo();
            BackupObject bo = null;

            // The outer catch below catches this exception, logs it with a null name and wraps it
            // again.
            if (pbo == null) {
                throw new TapeCartridgeServiceException(Lang.get("services.tape.cartridge.bo.no.object"));
            }

            // Example: a backup object whose first savepoint is named X is logged as X. With no
            // savepoints, its uuid is used instead.
            initialName = pbo.getSavepoints() != null && pbo.getSavepoints().size() != 0 ? pbo.getSavepoints().get(0).getName() : pbo.getUuid();
            alerter.l7info(Options.prefixedBy(tapeCartridge),"services.tape.cartridge.bo.scan.start", pbo.toString());

            List<? extends AbstractPluginSavepoint> psps = pbo.getSavepoints();
            // One info line is logged per savepoint before anything is written.
            psps.forEach(psp -> {
                alerter.l7info(Options.prefixedBy(tapeCartridge),"services.tape.cartridge.bo.scan.sp.start", StringUtils.toString(psp));
            });
            // The database write comes before the cartridge state change, so a failing write
            // leaves the cartridge state untouched.
            CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdateTapeBackup(tapeCartridge, pbo);
            bo = updateResponse.getBackupObject();

            tapeCartridgeService.updateState(tapeCartridge, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP);
            // This runs after the state update, and a failure here still goes to the error path.
            backupObjectService.decryptHashByKms(bo);

            try {
                // Unboxing the id throws if it is null. The inner catch swallows that, as it does
                // any read-back failure, so the object is still returned.
                long boId = bo.getId();

                // read back savepoints from database
                gr.read(() -> {
                    List<String> spIds = psps.
                            stream().
                            map(AbstractPluginSavepoint::getUuid).
                            collect(Collectors.toList());
                    // Selects the stored savepoints of this backup object whose uuid is among the
                    // plugin savepoint uuids, only to list them in the finish message.
                    List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", boId, "uuid", spIds);
                    alerter.l7info(Options.prefixedBy(tapeCartridge),"services.tape.cartridge.bo.scan.sp.finish", spList.stream().map(Savepoint::toShortString).collect(Collectors.joining(", ")));
                });
            } catch (Throwable ignored) {
                // reading back is only for logging, failures are ignored
            }

            return bo;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(tapeCartridge),"services.tape.cartridge.bo.scan.failed", initialName, Utils.getMessage(t));
            // The original Throwable is kept as the cause of the new exception.
            throw new TapeCartridgeServiceException(t);
        }
    }
}
