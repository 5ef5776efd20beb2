/*
 * Manages call-home event bundles, kept as zip files in the "event-data" storage folder, for the
 * master tenant only. At master startup the folder is registered. After enable, a queued system
 * task first creates an upgrade event bundle if the product was updated. It then queues a unique
 * periodic schedule that runs the bundle-sending operation every 12 hours.
 * getFirstEncodedEventBundle and markEventBundleCompleted work as a pair: a caller takes the first
 * bundle, encrypted, with its key and file name, and then deletes it by that name. The fixed
 * schedule identifier ties the queued schedule to getSchedule.
 */
package com.company.product.services.home.event.core;

import com.company.product.api.services.home.event.CallHomeEventManagementException;
import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.home.event.core.call.GetFirstEncodedEventBundleResponse;
import com.company.product.services.home.event.core.operations.CreateEventBundleOperation;
import com.company.product.services.home.event.core.operations.CreateProductUpgradeEventOperation;
import com.company.product.services.home.event.core.operations.SendEventBundlesOperation;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.Utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Receives tenant lifecycle callbacks, and acts only when the request is for the master tenant.
 */
@Service
public class CallHomeEventService implements TenantLifecycleAware {


    // ----- Interface injection points --------------------------------------------------

    @Autowired private TaskExecutorService taskExecutorService;
    /**
     * The "event-data" folder is looked up by the same literal name here and in the sending
     * operation, so every use must keep that name.
     */
    @Autowired private StorageFolderService storageFolderService;
    /**
     * Receives the errors caught inside the queued startup and periodic tasks.
     */
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;
    @Autowired private CreateEventBundleOperation createEventBundleOperation;
    @Autowired private SendEventBundlesOperation sendEventBundlesOperation;
    @Autowired private CreateProductUpgradeEventOperation createProductUpgradeEventOperation;
    /**
     * Encrypts bundle bytes and returns the encrypted data together with its key.
     */
    @Autowired private CallHomeDialogService callHomeDialogService;

// ----- Private fields

    private static final int MAX_EVENT_BUNDLE_COUNT = 100;
    /**
     * Passed to createPeriodical and later read back by getSchedule, so both must use this same
     * value to find the upload schedule.
     */
    private String SCHEDULED_EVENT_BUNDLE_UPLOAD_UUID = "7AE88F3FAE864FC8A210B2FB9BFB729F";


    // ----- Implemented methods ---------------------------------------------------------

    /**
     *
     * @see TenantLifecycleAware#tenantEnable(TenantLifecycleRequest)
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {

        // Check for the 'master startup' scenario
        if (request.isStartup() && request.isMasterTenant())

            // Register a folder for the call home event service
            this.storageFolderService.register("event-data", false, false);

    }


    /**
     *
     * @see TenantLifecycleAware#tenantAfterEnable(TenantLifecycleRequest)
     */
    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {

        // Check for the master tenant
        if (request.isMasterTenant()) {

            // Run the startup logic as a system task, only for master tenants
            String taskName = Lang.get("services.call.home.event.task.startup");
            // The startup work runs as a queued task under the master system account. Any
            // exception is caught and reported to the alerter so it does not escape the task.
            this.taskExecutorService.queue(taskName, BasicAccountInfo.createMasterSystem(), factory -> {
                try {
                    handleTenantStartup();
                } catch (Exception e) {
                    this.alerter.error(e);
                }
            });

        }

    }


    // ----- Private implementation ------------------------------------------------------

    private void handleTenantStartup() {
        // If we have a product update, create a version upgrade event bundle
        if (VersionService.isProductUpdated()) {
            // Kept in its own try so that a failure here, even an Error, does not stop the upload
            // schedule below from being registered.
            try {
                this.createProductUpgradeEventBundle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Register a scheduled task that uploads event bundles every 12 hours
        String taskName = Lang.get("services.call.home.event.task.send.bundle");
        // EveryType.HOUR with an interval of 12 gives the 12-hour period. beSilent and runNow are
        // applied to the schedule before it is queued.
        Schedule schedule = Schedule.createPeriodical(SCHEDULED_EVENT_BUNDLE_UPLOAD_UUID, taskName, ScheduleConstants.EveryType.HOUR, 12, null)
                                    .beSilent()
                                    .runNow();
        // Queued as unique under the plain system account, not the master system account used for
        // the startup task.
        this.taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), schedule, (TaskClosure) (properties) -> {
            // SendEventBundlesOperation.run wraps every Throwable in
            // CallHomeEventServiceException, so this catch sees all of its failures. Connection
            // failures get a localized message with the error description, and everything else is
            // reported in full.
            try {
                sendEventBundlesOperation.run();
            } catch (CallHomeEventServiceException e) {
                // Connection failures are reported as a localized error
                if (Utils.isConnectionException(e))
                    alerter.l7error("services.call.home.event.cannot.send", Utils.getDescription(e));
                else
                    alerter.error(e);
            }
        });
    }

    /**
     * Wraps the single upgrade event in a one-element list for the bundle operation. Failures
     * propagate to the catch in handleTenantStartup.
     */
    private void createProductUpgradeEventBundle() throws CallHomeEventServiceException {
        ProductEvent upgradeEvent = this.createProductUpgradeEventOperation.run();
        this.createEventBundleOperation.run(CollectionUtils.arl(upgradeEvent));
    }


    // ----- Public implementation -------------------------------------------------------

    public GetFirstEncodedEventBundleResponse getFirstEncodedEventBundle() throws CallHomeEventManagementException {
        // Any failure, including file reading or encryption, is rethrown as
        // CallHomeEventManagementException.
        try {
            // Stays null when no zip file is found, so callers get null rather than an exception
            // when nothing is pending.
            GetFirstEncodedEventBundleResponse eventBundleResponse = null;

            // Get the event bundle that is the first to be handled
            File eventDataFolder = this.storageFolderService.getFolder("event-data");
            // The product FileUtils selects the zip file, and the returned file name becomes the
            // uuid that markEventBundleCompleted must later match exactly.
            File eventBundle = FileUtils.getFirstFile(eventDataFolder, "zip");

            // If we found an event bundle, encrypt it
            if (eventBundle != null) {

                // Get the bytes of the event bundle file
                byte[] bundleData = org.apache.commons.io.FileUtils.readFileToByteArray(eventBundle);

                // Encrypt the event bundle file data
                EncryptDataChunkResponse encryptDataChunkResponse = this.callHomeDialogService.encryptDataChunk(bundleData);

                // Build the event bundle response
                eventBundleResponse = new GetFirstEncodedEventBundleResponse()
                        .setUuid(eventBundle.getName())
                        .setBundleFileContents(encryptDataChunkResponse.getEncryptedData())
                        .setKey(encryptDataChunkResponse.getEncryptionKey());

            }

            return eventBundleResponse;

        } catch (Throwable e) {
            throw new CallHomeEventManagementException(e);
        }
    }


    /**
     * Deletes the bundle whose file name equals uuid. If no file matches, including when uuid is
     * null, nothing is deleted and no error is raised.
     */
    public void markEventBundleCompleted(String uuid) throws CallHomeEventManagementException {
        try {
            // Delete the given bundle file
            File eventDataFolder = this.storageFolderService.getFolder("event-data");
            // listFiles returns null if the folder is not a readable directory, which the check
            // below handles. Only the first match is deleted.
            File[] eventBundles = eventDataFolder.listFiles((file, name) -> name.equals(uuid));
            if (eventBundles != null && eventBundles.length > 0)
                org.apache.commons.io.FileUtils.deleteQuietly(eventBundles[0]);
        } catch (Throwable e) {
            throw new CallHomeEventManagementException(e);
        }
    }


    /**
     * Looks up the upload schedule by the fixed id it was queued under.
     */
    public Schedule getSchedule() {
        return taskExecutorService.getTaskSchedule(SCHEDULED_EVENT_BUNDLE_UPLOAD_UUID);
    }

}
