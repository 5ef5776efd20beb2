/*
 * Allows saving only when a dto is given, it names a hypervisor type, and the caller holds the
 * metric management permission. The checks short-circuit, so no permission is looked up for an
 * incomplete dto.
 */
package com.company.product.services.monitoring.metric.facade;

import com.company.product.api.services.monitoring.metric.dto.MonitoringDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;

import org.springframework.stereotype.Service;

/**
 * Decides who may save the monitored items of a hypervisor type: the caller must be allowed to
 * manage the monitoring, and the items must name their hypervisor type.
 */
@Service("MonitoringSecurityCheckService")
public class MonitoringSecurityCheckService {

    public boolean canSave(MonitoringDto dto) {
        return dto != null && dto.getHvType() != null
                && AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_MONITORING_METRIC");
    }
}
