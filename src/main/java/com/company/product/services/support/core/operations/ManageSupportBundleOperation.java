/*
 * Handles bundle records apart from their making and sending. create saves a new RUNNING bundle
 * built from a CreateSupportBundleRequest; remove deletes the file and the record under an
 * exclusive lock; cancel stops the registered operation; dismiss sets the dismiss state. Every
 * failure reaches the caller as a SupportServiceException.
 */
package com.company.product.services.support.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the record of a support bundle, and removes, cancels and dismisses bundles.
 */
@Component
public class ManageSupportBundleOperation extends AbstractSupportBundleOperation {

    /**
     * Gives the support folder in which a bundle's file is looked up for deletion.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Saves a new bundle in state RUNNING with what the request asks to collect; it is made later.
     */
    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
        try {
            // One timestamp serves both the name and Added, so the name shows the moment the
            // record was added.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Uuid, name, state, dismiss state and sent are always set here, never taken from the
            // request. A null target becomes NONE, and the five collection targets are converted
            // from the request's types to the entity's enums. Filename, size and Updated stay
            // null.
            SupportBundle sb = new SupportBundle()
                    .setUuid(UUID.randomUUID().toString())
                    .setName(Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat4En())))
                    .setDescription(request.getDescription())
                    .setBackEmail(request.getBackEmail())
                    .setTargetEmail(request.getTargetEmail())
                    .setApiClientInfo(request.getApiClientInfo())
                    .setTarget(request.getTarget() == null ? SupportBundle.TARGET.NONE : request.getTarget())
                    .setCollectSupportOption(request.getCollectSupportOption())
                    .setLogCollectionTarget(DtoHelperService.convertTo(SupportBundle.LOG_COLLECTION_TARGET.class, request.getLogCollectionTarget()))
                    .setDatabaseCollectionTarget(DtoHelperService.convertTo(SupportBundle.DATABASE_COLLECTION_TARGET.class, request.getDatabaseCollectionTarget()))
                    .setSubsystemCollectionTarget(DtoHelperService.convertTo(SupportBundle.SUBSYSTEM_COLLECTION_TARGET.class, request.getSubsystemCollectionTarget()))
                    .setRepositoryMetadataCollectionTarget(DtoHelperService.convertTo(SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.class, request.getRepositoryMetadataCollectionTarget()))
                    .setSystemInfoCollectionTarget(DtoHelperService.convertTo(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.class, request.getSystemInfoCollectionTarget()))
                    .setState(SupportBundle.STATE.RUNNING)
                    .setDismissState(SupportBundle.DISMISS_STATE.NOT_DISMISSED)
                    .setSent(false)
                    .setAdded(now);
            // The instance returned by save replaces the local one, so the caller gets the saved
            // bundle.
            sb = supportBundleService.save(sb);
            alerter.l7info("services.support.bundle.created.record", sb.getName());
            return sb;
        } catch (Throwable t) {
            // Because Throwable is caught, errors as well as exceptions are wrapped.
            throw new SupportServiceException(t);
        }
    }

    /**
     * Removes the bundle and its file. A lock that cannot be taken is skipped silently when the
     * request allows it.
     */
    public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
        // Stays null until the lock is granted; the catch block relies on this to tell a refused
        // lock apart.
        LockResult lock = null;
        try {
            SupportBundle sb = request.getSupportBundle();
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.remove")), LockingConstants.LOCK_REASON.DELETE);
            // Reattached only once the lock is held; null means the bundle is already gone, and
            // the method returns quietly while finally still releases the lock.
            sb = gr.reattach(sb);
            if (sb == null) {
                return;
            }
            // The file goes first, and deleteQuietly ignores failures, so a missing or undeletable
            // file never blocks removing the record; if removing the record then fails, the record
            // is left without its file.
            if (sb.getFilename() != null) {
                FileUtils.deleteQuietly(new File(storageFolderService.getFolder(CommonConstants.PATH_SUPPORT), sb.getFilename()));
            }
            supportBundleService.remove(sb);
            alerter.l7info("services.support.bundle.removed", sb.getName());
        } catch (Throwable t) {
            // Skipped only when all three hold: no lock was granted, the failure is a
            // LockServiceException, and the request allows skipping. Any other failure, including
            // a refused lock with skipping off, is wrapped and thrown.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            throw new SupportServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Stops the making of the bundle; the making ends and marks the bundle cancelled.
     */
    public void cancel(SupportBundle sb) throws SupportServiceException {
        try {
            // Looks up the operation that registerOperation stored under the bundle's uuid; none
            // means the bundle is not being made, and the error names it.
            Operation operation = operationService.get(sb.getUuid());
            if (operation == null) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.running", sb.getName()));
            }
            operation.stop();
        } catch (SupportServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Takes no lock and checks no state, so a bundle in any state can be dismissed; failures are
     * wrapped.
     */
    public void dismiss(SupportBundle sb) throws SupportServiceException {
        try {
            supportBundleService.updateDismissState(sb, SupportBundle.DISMISS_STATE.DISMISSED);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }
}
