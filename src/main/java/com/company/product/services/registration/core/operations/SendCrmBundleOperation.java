/*
 * Pushes a bundle file to the registration server via CallHomeDialogService and keeps two settings
 * in step with the outcome, so later code can tell whether the server path works. Every failure
 * leaves as a RegistrationServiceException.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Sends a registration (CRM) bundle to the registration server.
 */
@Component
public class SendCrmBundleOperation {

    private static final String CRM_BUNDLE = "CRM_BUNDLE";

    /**
     * Static, so the numbering is shared by all instances and starts at 1 each time the class is
     * loaded: the first send is tagged CRM_BUNDLE-1, the next CRM_BUNDLE-2.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Sends the bundle to the registration server. On success the time is stored as the last
     * send and the flag that the server cannot send is cleared; when the server cannot be
     * reached, the flag is set, so the browser sends the next bundle.
     */
    public void run(SendCrmBundleRequest request) throws RegistrationServiceException {
        try {
            // The number is taken before the send, so a failed attempt still uses one up.
            String identifier = CRM_BUNDLE + '-' + bundleCounter.getAndIncrement();
            File bundleFile = request.getBundleFile();
            callHomeDialogService.sendToUpdateServer(new SendToUpdateServerRequest(
                    identifier, bundleFile, SendToUpdateServerRequest.ENDPOINT_TYPE.CRM_BUNDLE));
            // Reached only after sendToUpdateServer returns. A failure while storing these
            // settings is caught below and is also thrown as a registration failure.
            settingsService.setValue(SettingsConstants.SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT, DatetimeUtils.getCurrentDatetime().toString());
            settingsService.setValue(SettingsConstants.SYSTEM_CANNOT_SEND_CRM_BY_SERVER, Boolean.FALSE.toString());
            alerter.l7info("services.registration.crm.bundle.sent", bundleFile.getAbsolutePath());
        } catch (Throwable t) {
            try {
                // Only a failed dialog with the server sets the flag; any other error leaves it as
                // it was.
                if (t instanceof UpdateServerDialogServiceException) {
                    settingsService.setValue(SettingsConstants.SYSTEM_CANNOT_SEND_CRM_BY_SERVER, Boolean.TRUE.toString());
                }
            } catch (SettingServiceException e) {
                alerter.error(e);
            }
            throw new RegistrationServiceException(t);
        }
    }
}
