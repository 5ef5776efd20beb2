package com.company.product.services.notification.message.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.ToString;

/**
 * Resets the notification and report settings of every enabled tenant and of the master, as is
 * done when e-mail is no longer configured.
 */
@ToString
public class ResetNotificationsReportsTenantsSettingRequest extends AsyncSupportedRequest {
}
