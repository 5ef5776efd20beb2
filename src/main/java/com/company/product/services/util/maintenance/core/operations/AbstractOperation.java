/*
 * Base class for self-backup and maintenance operations that gives subclasses injected services
 * and shared helpers. ensureValidStateForCreate guards the start of a run: it rejects the run when
 * a self-backup is already running or when the current tenant is not the master tenant.
 * runExportSystemAndGetExportBundleFile asks MaintenanceService for a non-async, file-target
 * export bundle. It wraps every failure, including a null result, in MaintenanceServiceException.
 * The remaining helpers build a 0 to 100 progress listener, a localized lock-owner label and a
 * timestamp-named zip file handle in the temp storage folder.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOperation {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    protected Alerter alerter;

    @Autowired
    protected SelfBackupService selfBackupService;

    @Autowired
    protected MaintenanceService maintenanceService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected StorageFolderService storageFolderService;

    /**
     * Static, so all instances of every subclass share one monitor; this class never synchronizes
     * on it itself.
     */
    protected static final Object LOCK = new Object();

    /**
     * Works on a copy of the self-backup state. The running check comes first, so a running backup
     * on a non-master tenant is reported as already running.
     */
    protected void ensureValidStateForCreate() throws SelfBackupServiceException {
        SelfBackupState state = selfBackupService.getStateCopy();
        if (SelfBackupState.STATE.RUNNING.equals(state.getState())) {
            // The mode picks the subsystem name shown in the message. A mode other than BACKUP or
            // RESTORE makes resolveSubsystemName throw FeatureNotSupportedException, and the
            // intended message is never thrown.
            String message = Lang.get("selfbackup.already.running", resolveSubsystemName(state.getMode()));
            throw new SelfBackupServiceException(message);
        }
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        if (!isMasterTenant) {
            String message = Lang.get("selfbackup.not.mt", resolveSubsystemName(state.getMode()));
            throw new SelfBackupServiceException(message);
        }
    }

    /**
     * Builds the request with the FILE target, async false and a null client offset; isOnline and
     * the listener are passed through unchanged.
     */
    protected File runExportSystemAndGetExportBundleFile(ProgressListener pl, boolean isOnline) throws MaintenanceServiceException {
        try {
            CreateExportBundleRequest request = new CreateExportBundleRequest()
                    .setTarget(CreateExportBundleRequest.TARGET.FILE)
                    .setAsync(false)
                    .setOnline(isOnline)
                    .setProgressListener(pl)
                    .setClientTimeOffsetToUtc(null);
            File bundleFile = maintenanceService.createExportBundle(request);

            // A null file becomes a SelfBackupServiceException, which the catch below wraps like
            // any other failure, so callers only ever see MaintenanceServiceException.
            if (bundleFile == null) {
                throw new SelfBackupServiceException(Lang.get("selfbackup.backup.system.no.eb"));
            }
            return bundleFile;
        } catch (Exception ex) {
            throw new MaintenanceServiceException(ex);
        }
    }

    /**
     * Each call creates a new listener spanning 0 to 100, with null as the third argument.
     */
    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }

    /**
     * The action name is inserted into a localized template that labels the lock holder.
     */
    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base", actionName));
    }

    protected File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The name is the current DateTime's string form plus ".zip", passed to renderFilename
        // with "-" as its second argument.
        String fullFileName = RenderingUtils.renderFilename(now + "." + "zip", "-");
        // Only a File handle inside the "temp" storage folder is returned; nothing is created on
        // disk here.
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }

    private String resolveSubsystemName(SelfBackupState.MODE mode) {
        String name;
        switch (mode) {
            case BACKUP:
                name = Lang.get("selfbackup.backup.system");
                break;
            case RESTORE:
                name = Lang.get("selfbackup.restore.system");
                break;
            default:
                throw new FeatureNotSupportedException("unsupported mode: " + mode);

        }
        return name;
    }

}
