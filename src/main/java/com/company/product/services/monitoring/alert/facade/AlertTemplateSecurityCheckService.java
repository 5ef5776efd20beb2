/*
 * Allows or refuses saving an alert template based on the caller's permissions. The permission
 * checked depends on whether the template already has a vid.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Decides who may save an alert template.
 */
@Service("AlertTemplateSecurityCheckService")
public class AlertTemplateSecurityCheckService {

    /**
     * A new alert template (no vid yet) needs PERMISSION_MANAGE_MONITORING_ALERT; changing an existing one needs PERMISSION_EDIT__MONITORING_ALERT.
     */
    public boolean canSave(AlertTemplateDto dto) {
        // A missing template is refused outright, before any permission is looked up.
        if (dto == null) {
            return false;
        }
        // StringUtils.isBlank treats null, empty and whitespace-only vids alike, so a vid of "  "
        // counts as a new template.
        return AuthenticationInfoService.hasPermission(StringUtils.isBlank(dto.getVid()) ? "PERMISSION_MANAGE_MONITORING_ALERT" : "PERMISSION_EDIT__MONITORING_ALERT");
    }
}
