/*
 * Pairs the settings with a configured flag; the all-args constructor takes them in that order,
 * settings first.
 */
package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The stored SMTP settings, and whether mail is configured.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetEmailSettingsResponse {

    private EmailSettingsDto emailSettings;

    private boolean configured;
}
