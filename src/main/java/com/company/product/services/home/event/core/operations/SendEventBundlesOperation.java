package com.company.product.services.home.event.core.operations;

import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Uploads every zip bundle in "event-data" and deletes each one after it is sent.
 */
@Component
public class SendEventBundlesOperation {


    // ----- Interface injection points ------------------------------------------------------------------------------

    @Autowired private CallHomeDialogService callHomeDialogService;
    @Autowired private StorageFolderService storageFolderService;
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;


    // ----- Private constants ---------------------------------------------------------------------------------------

    private static final Lock SEND_LOCK = new ReentrantLock(true);
    private static final String EVENT_BUNDLE = "EVENT_BUNDLE";
    /**
     * Static, so ids continue across all instances but restart at 1 with the process:
     * EVENT_BUNDLE-1, EVENT_BUNDLE-2, and so on. The counter also advances when a send fails.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);


    // ----- Public implementation -----------------------------------------------------------------------------------

    public void run() throws CallHomeEventServiceException {

        // Only set once the lock is held, so the finally block never unlocks a lock this thread
        // does not own.
        boolean locked = false;

        // Try to get lock
        try {
            // A static fair lock, so concurrent runs go one at a time in arrival order. An
            // interrupt while waiting is wrapped and rethrown by the catch below.
            SEND_LOCK.lockInterruptibly();
            locked = true;

            // Get all the stored bundles from the storage folder
            File folder = this.storageFolderService.getFolder("event-data");

            // Quick exit in case of bad folder
            if (!folder.exists() || !folder.canRead() || !folder.isDirectory())
                return;

            // Get the bundles to send
            File[] bundles = folder.listFiles((dir, name) -> name.endsWith("zip"));
            // listFiles returns null on an I/O error. In that case nothing is sent and the call
            // counts as success.
            if (bundles == null) return;

            // Iterate over the bundles and send one by one
            for (File bundleFile : bundles) {

                // Send
                sendFile(bundleFile);

                // If no issue occurred, then delete the sent bundle file
                FileUtils.deleteQuietly(bundleFile);

            }
        } catch (Throwable e) {
            // The first failed send ends the loop. Bundles already sent have been deleted, while
            // the failing one and any later ones stay on disk for the next run.
            throw new CallHomeEventServiceException(e);
        } finally {
            // Release lock, if it was acquired
            if (locked)
                SEND_LOCK.unlock();
        }
    }

    private void sendFile(File bundleFile) throws UpdateServerDialogServiceException, SignatureNotValidException {

        // Generate an identifier from the bundle prefix and an increasing counter
        String uuid = EVENT_BUNDLE + "-" + bundleCounter.getAndIncrement();

        // Build a request
        SendToUpdateServerRequest sendRequest =
                new SendToUpdateServerRequest(uuid, bundleFile, SendToUpdateServerRequest.ENDPOINT_TYPE.EVENT_BUNDLE);

        // Send
        this.callHomeDialogService.sendToUpdateServer(sendRequest);

        // Alert
        alerter.l7info("services.call.home.event.sent", bundleFile.getAbsolutePath());
    }

}
