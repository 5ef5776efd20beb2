/*
 * Sends one usage bundle file to the update server through the call-home dialog service and
 * records in settings whether sending by server is currently failing. Each send is tagged with an
 * identifier built from a process-wide counter. On success the flag is written as "false" and an
 * info alert logs the file path. On an update-server dialog failure the flag is written as "true".
 * Every failure is rethrown wrapped in ProductUsageServiceException, and a failed flag write in
 * the error path is only logged, so the original cause is still what gets rethrown.
 */
package com.company.product.services.productusage.core.operation;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.call.SendProductUsageBundleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendProductUsageBundleOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final String PRODUCT_USAGE_BUNDLE = "PRODUCT_USAGE_BUNDLE";

    /**
     * Static and in memory, so all instances share one sequence that starts at 1 each time the
     * class is loaded: the first send is tagged PRODUCT_USAGE_BUNDLE-1, the next
     * PRODUCT_USAGE_BUNDLE-2.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);

    public void run(SendProductUsageBundleRequest request) throws ProductUsageServiceException {

        try {
            // getAndIncrement is atomic, so concurrent calls get distinct numbers; a number is
            // used up even when the send later fails.
            String identifier = PRODUCT_USAGE_BUNDLE + '-' + bundleCounter.getAndIncrement();
            File bundleFile = request.getBundleFile();
            SendToUpdateServerRequest sendRequest = new SendToUpdateServerRequest(
                identifier, bundleFile, SendToUpdateServerRequest.ENDPOINT_TYPE.PRODUCT_USAGE_BUNDLE);

            callHomeDialogService.sendToUpdateServer(sendRequest);
            // clear the flag after a successful send
            settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.FALSE.toString());
            // Reached only when both the send and the flag write succeeded; an exception from
            // either goes to the catch below.
            alerter.l7info("services.productusage.bundle.sent", bundleFile.getAbsolutePath());
        } catch (Throwable t) {
            try {
                // Only this exception type sets the flag to true; any other failure leaves the
                // stored flag at its previous value.
                if (t instanceof UpdateServerDialogServiceException) {
                    // server call failed so set flag accordingly
                    settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.TRUE.toString());
                }
            } catch (SettingServiceException e) {
                // Logged and swallowed so that the rethrow below still carries the original
                // failure, not the settings error.
                alerter.error(e);
            }
            // Throwable is caught above, so Errors are wrapped into the service exception as well.
            throw new ProductUsageServiceException(t);
        }
    }
}
