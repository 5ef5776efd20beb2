/*
 * Gathers every field of an alert template save, including its rules, its container and object DTO
 * arrays and its excluded vids. It extends AsyncSupportedRequest, and its setters chain.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SaveAlertTemplateRequest extends AsyncSupportedRequest {

    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    /**
     * Like the arrays below, these Boolean wrappers stay null when unset, so readers must tell an
     * absent value from false or empty.
     */
    private Boolean isSentMail;
    private AlertTemplate.ALERT_TYPE type;
    private AlertTemplate.SEVERITY_TYPE severity;
    private Boolean enabled;
    private List<AlertRuleDto> rules;
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    private String[] excludedVid;

    private CommonConstants.HvType hvType;
}
