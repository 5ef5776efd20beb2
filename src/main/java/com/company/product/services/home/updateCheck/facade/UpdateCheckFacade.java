/*
 * Exposes two permission-guarded remote methods that turn the caller's string into bytes, pass
 * them to the update-check service and return its string result. The second method also saves that
 * result as a setting. Any failure, including a null argument, is logged as a warning through the
 * alerter and answered with null, so callers must treat null as no content.
 */
package com.company.product.services.home.updateCheck.facade;

import com.company.product.api.services.home.updateCheck.UpdateCheckManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(UpdateCheckManagement.class)
public class UpdateCheckFacade implements UpdateCheckManagement {

    @Autowired
    private UpdateCheckService updateCheckService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    public String readProductUpdateCheckContent(String contentToBeHashed) {
        try {
            // getBytes uses the platform default charset, so the bytes passed on depend on the
            // JVM's encoding. A null argument throws here and is caught below.
            return updateCheckService.readProductUpdateCheckContent(contentToBeHashed.getBytes());
        } catch (Throwable t) {
            // this does not need to prevent the console from being used.
            // ignore the exceptions and log them as a warning.
            alerter.l7warn("services.update.check.load.error.skip", new Object[]{Utils.getDescription(t)});
        }

        // Reached only after a caught failure.
        return null;
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    public String readAndStoreProductUpdateCheckContent(String contentToBeHashed) {
        try {
            String content = updateCheckService.readProductUpdateCheckContent(contentToBeHashed.getBytes());
            // Runs before the return, so if setValue throws, the content already read is dropped
            // and null is returned instead.
            settingsService.setValue("system.product.update.last.check", content);
            return content;
        } catch (Throwable t) {
            // this does not need to prevent the console from being used.
            // ignore the exceptions and log them as a warning.
            alerter.l7warn("services.update.check.load.error.skip", new Object[]{Utils.getDescription(t)});
        }

        // When the read fails, nothing is written to settings.
        return null;
    }
}
