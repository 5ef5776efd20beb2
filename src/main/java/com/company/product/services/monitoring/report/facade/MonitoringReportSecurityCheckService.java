/*
 * Spring bean, registered under its class name, that answers whether the current user may save a
 * given monitoring report.
 */
package com.company.product.services.monitoring.report.facade;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Decides who may save a monitoring report.
 */
@Service("MonitoringReportSecurityCheckService")
public class MonitoringReportSecurityCheckService {

    /**
     * A new report (no vid yet) needs PERMISSION_MANAGE_MONITORING_REPORT; changing an existing one needs PERMISSION_EDIT__MONITORING_REPORT.
     */
    public boolean canSave(MonitoringReportDto dto) {
        // A missing report is never savable, and this check also keeps getVid from being called on
        // null.
        if (dto == null) {
            return false;
        }
        // isBlank treats a null, empty or whitespace-only vid alike, so a vid of "  " still asks
        // for the manage permission.
        return AuthenticationInfoService.hasPermission(StringUtils.isBlank(dto.getVid()) ? "PERMISSION_MANAGE_MONITORING_REPORT" : "PERMISSION_EDIT__MONITORING_REPORT");
    }
}
