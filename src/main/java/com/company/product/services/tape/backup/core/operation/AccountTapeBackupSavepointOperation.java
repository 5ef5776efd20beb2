package com.company.product.services.tape.backup.core.operation;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This component accounts a savepoint of a {@link BackupObject} that is stored on a tape cartridge.
 */
@Component("AccountTapeBackupSavepointOperation")
public class AccountTapeBackupSavepointOperation {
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
     * Back up object service
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * This method accounts a savepoint of the {@link BackupObject} found on the tape cartridge
     *
     * @param request {@link AccountTapeBackupObjectSavepointRequest}
     * @return {@link AccountTapeBackupObjectSavepointResponse}
     * @throws TapeBackupServiceException in case of error at updating data
     */
    public AccountTapeBackupObjectSavepointResponse run(AccountTapeBackupObjectSavepointRequest request) throws TapeBackupServiceException {
        // Reattach the backup object to the current session
        BackupObject bo = gr.reattach(request.getBo());
        // The reattach runs before this try. If it fails, the exception propagates without the
        // error alert below.
        try {
            TapeCartridge tapeCartridge = request.getTapeCartridge();
            alerter.l7info(Options.prefixedBy(tapeCartridge, bo),"services.tape.cartridge.bo.scan.sp.start", request.getSp().toString());
            Savepoint sp = backupObjectService.addOrUpdateTapeSavepoint(request.getTapeCartridge(), bo, request.getSp());
            alerter.l7info(Options.prefixedBy(tapeCartridge, bo),"services.tape.cartridge.bo.scan.sp.finish", sp.toShortString());
            return new AccountTapeBackupObjectSavepointResponse().setSp(sp);
        } catch (Throwable t) {
            // Prefixed by the backup object only. The request savepoint is printed through
            // StringUtils.toString, which also covers the case where the failure came from the
            // savepoint itself.
            alerter.l7error(Options.prefixedBy(bo),"services.tape.cartridge.bo.scan.failed", StringUtils.toString(request.getSp()), Utils.getDescription(t));
            // Wraps any failure, including unchecked ones, so callers only handle
            // TapeBackupServiceException.
            throw new TapeBackupServiceException(t);
        }
    }
}
