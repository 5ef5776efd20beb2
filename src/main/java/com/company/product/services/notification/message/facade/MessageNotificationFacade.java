/*
 * Exposes email server settings and notification-report resets as remoting API calls, each
 * protected by its own permission. The SMTP configuration lives in SettingsService as seven flat
 * keys, which are read in index order by toDto and written as key/value pairs by setEmailSettings
 * and resetEmailSettings. The stored password never leaves the server: reads return a placeholder,
 * and a placeholder that comes back is swapped for the stored value before testing or saving.
 * Every method except isConfigured wraps any Throwable in MessageNotificationManagementException.
 * Resetting the email settings also resets the report settings, for all tenants when multitenancy
 * is on.
 */
package com.company.product.services.notification.message.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.api.services.notification.message.MessageNotificationManagementException;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.report.NotificationReportService;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service @RemotingApiAction(MessageNotificationManagement.class)
public class MessageNotificationFacade implements MessageNotificationManagement{


    @Autowired @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private EmailService emailService;

    @Autowired
    private NotificationReportService notificationReportService;

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired 
    private UsersService usersService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_TEST_EMAIL_CONFIGURATION")
    public SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException{
        try{
            // the placeholder password means the stored one is kept
            String password = "$FAKE_PASSWORD$".equals(dto.getPassword()) ? settingsService.getValue("system.email.pass") : dto.getPassword();
            // Builds the test request straight from the submitted form and does not save it, so a
            // configuration can be tried before it is stored; only the password may come from
            // storage.
            SendTestEmailRequest request = new SendTestEmailRequest()
                    .setHost(dto.getHost())
                    .setUsername(dto.getUsername())
                    .setPassword(password)
                    .setFrom(dto.getFrom())
                    .setTo(dto.getTo())
                    .setPort(dto.getPort())
                    .setConnectionEncryption(DtoHelperService.convertTo(CommonConstants.SMTP_CONNECTION_ENCRYPTION.class,dto.getConnectionEncryption()));

            SendTestEmailResponse response = emailService.sendTestEmail(request);
            // The service's REASON is converted to the API's REASON enum; a successful response
            // built by the no-arg constructor carries no error text.
            return new SendTestEmailReply(response.isSuccess(), DtoHelperService.convertTo(SendTestEmailReply.REASON.class, response.getErrorText()));
        } catch (Throwable t) {
            // Catching Throwable means configuration, conversion and runtime errors all reach the
            // client as the same checked exception type.
            throw new MessageNotificationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException{
        try{
            // The DTO carries the password placeholder, not the real password, so it can be sent
            // to the client.
            EmailSettingsDto emailSettingsDto = toDto();
            return new GetEmailSettingsResponse(emailSettingsDto, emailService.isConfigured());
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException {
        // This check sits outside the try block, so a null dto fails with the validation error
        // itself rather than a wrapped one.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try{
            // Because getEmailSettings hands out the placeholder, saving an unchanged form
            // rewrites the stored password with itself instead of the literal placeholder.
            String password = "$FAKE_PASSWORD$".equals(dto.getPassword()) ? settingsService.getValue("system.email.pass") : dto.getPassword();
            // arl builds an alternating key, value list that setValues reads as pairs. A null port
            // or connection encryption makes toString throw a NullPointerException, which the
            // catch below wraps.
            List<String> valuesToSave = CollectionUtils.arl("system.email.host", dto.getHost(), "system.email.user", dto.getUsername(), "system.email.pass", password, "system.email.from",
                    dto.getFrom(), "system.email.to", dto.getTo(), "system.email.port", dto.getPort().toString(), "system.email.ssl", dto.getConnectionEncryption().toString());
            settingsService.setValues(valuesToSave.toArray(new String[0]));
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException {
        try {
            // An unconfigured server is reported first, so TWO_FA_ENABLED appears only when email
            // is already set up.
            if(!emailService.isConfigured()) {
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.NOT_CONFIGURED;
            }
            long countTwoFaEnabled = usersService.countTwoFaEnabled();
            // A null result means the reset is allowed. For example, a count of 0 returns null,
            // while a count of 3 returns TWO_FA_ENABLED.
            if(countTwoFaEnabled <= 0) {
                return null;
            }else {
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.TWO_FA_ENABLED;
            }
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }
    
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetEmailSettings() throws MessageNotificationManagementException {
        try {
            // Writes null for all seven keys that toDto reads, so afterwards toDto returns null
            // fields and NONE encryption.
            List<String> valuesToSave = CollectionUtils.arl("system.email.host", null, "system.email.user", null, "system.email.pass", null, "system.email.from",
                    null, "system.email.to", null, "system.email.port", null, "system.email.ssl", null);
            settingsService.setValues(valuesToSave.toArray(new String[0])); 
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                ResetNotificationsReportsTenantsSettingRequest request = new ResetNotificationsReportsTenantsSettingRequest();
                // Async mode only queues the per-tenant reset, so this call returns before the
                // tenants are processed, and their errors do not reach the catch below.
                request.setAsync(true);
                notificationReportService.resetNotificationReportsSettingsAllTenants(request);
            }else {
                // Without multitenancy, only the report settings of the current context are reset.
                notificationReportService.resetNotificationReportsSettings();
            }
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetNotificationReportSettings() throws MessageNotificationManagementException {
        try {
	        // Resets only the notification-report keys; the SMTP server keys are left untouched.
	        notificationReportService.resetNotificationReportsSettings();
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    
	@Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_CHECK_EMAIL_CONFIGURATION")
    public boolean isConfigured() {
        // Unlike the other API methods, any exception from EmailService propagates unwrapped.
        return emailService.isConfigured();
    }








    /**
     * Index positions must match the key order in getValues: 0 host, 1 user, 2 pass, 3 from, 4 to,
     * 5 port, 6 ssl. A stored port must be decimal text, since Integer.valueOf throws on anything
     * else. The ssl text must exactly match an enum constant name, and a missing value falls back
     * to NONE.
     */
    private EmailSettingsDto toDto() throws SettingServiceException {
        List<String> emailConfigurationValues = settingsService.getValues("system.email.host", "system.email.user", "system.email.pass",
                "system.email.from", "system.email.to", "system.email.port", "system.email.ssl");
        EmailSettingsDto emailSettingsDto = new EmailSettingsDto()
                .setHost(emailConfigurationValues.get(0))
                .setUsername(emailConfigurationValues.get(1))
                .setPassword(emailConfigurationValues.get(2) == null ? null : "$FAKE_PASSWORD$")
                .setFrom(emailConfigurationValues.get(3))
                .setTo(emailConfigurationValues.get(4))
                .setPort(emailConfigurationValues.get(5) == null ? null : Integer.valueOf(emailConfigurationValues.get(5)))
                .setConnectionEncryption((emailConfigurationValues.get(6) == null) ? ApiConstants.SMTP_CONNECTION_ENCRYPTION.NONE : ApiConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(emailConfigurationValues.get(6)));

        return emailSettingsDto;
    }
}
