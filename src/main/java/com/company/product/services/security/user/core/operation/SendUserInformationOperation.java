/*
 * Builds and queues an account email for one user. When the notification service is configured, it
 * fills a templating context with the branding logo, a display name, the login, the password and
 * the product name. It then renders the fixed password template and queues the result with a
 * localized subject. When the service is not configured it only raises an alert, and any failure
 * is rethrown as a UserServiceException.
 */
package com.company.product.services.security.user.core.operation;

import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.TemplateEngineService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ObjectUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendUserInformationOperation {
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    protected TemplateEngineService templateEngineService;
    @Autowired
    protected MessageNotificationService messageNotificationService;
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    private static final String TEMPLATE_NAME = "generatePassword";

    public void sendUserInfo(String username, String name, String password, String email) throws UserServiceException {
        try {
            // An unconfigured notification service is not an error here: the alert is raised and
            // the method returns normally without sending anything.
            if (!messageNotificationService.isConfigured()) {
                alerter.l7error("services.user.send.email.account.no.account");
            } else {
                TemplatingContext context = new TemplatingContext();
                String logoPath = brandingResolver.getSettings().getLogoPath();
                // The logo path becomes an absolute file URL string, for example
                // /opt/brand/logo.png turns into file:/opt/brand/logo.png, and the template
                // receives it as logoUrl.
                context.putVariable("logoUrl", new File(logoPath).toURI().toURL().toExternalForm());
                // A null display name falls back to the username.
                context.putVariable("name", ObjectUtils.firstNonNull(name, username));
                context.putVariable("username", username);
                context.putVariable("password", password);
                context.putVariable("productName", VersionService.getProductVersion().getProductName());
                String message = templateEngineService.process(TEMPLATE_NAME, context);
                String subject = Lang.get("services.user.send.email.account.creation",
                        VersionService.getProductVersion().getProductName());
                messageNotificationService.queueNotification(subject, message, email, null, true);
            }
        } catch (Throwable t) {
            // Catching Throwable means errors from branding, templating, version lookup or
            // queueing all surface to the caller as UserServiceException.
            throw new UserServiceException(t);
        }
    }
}
