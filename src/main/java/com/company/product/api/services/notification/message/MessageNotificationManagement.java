/*
 * Declares the calls for outgoing mail: sending a test mail, reading, storing and resetting the
 * SMTP settings, and resetting report settings. Every call except isConfigured throws
 * MessageNotificationManagementException on failure.
 */
package com.company.product.api.services.notification.message;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;

/**
 * Remoting API of the MessageNotificationManagement action; MessageNotificationFacade implements it.
 */
public interface MessageNotificationManagement {

    SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException;

    GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException;

    void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException;

    /**
     * Returns a reason enum rather than a boolean, so the answer can say more than yes or no
     * before resetEmailSettings is called.
     */
    ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException;

    void resetEmailSettings() throws MessageNotificationManagementException;

    void resetNotificationReportSettings() throws MessageNotificationManagementException;

    boolean isConfigured();
}
