/*
 * Turns one batch of collected counter values into alert history records. For each item, process
 * loads the template and picks the host or VM rules service by the template's type. It keeps only
 * the template's active rules whose counter was collected and lets that service judge them. When
 * the response passes, createHistory builds the record that is saved. The batch shares one
 * transaction: a failure inside a rules service is only reported through the alerter and the loop
 * moves on, while any other failure ends the batch as VmwareAlertTemplateServiceException, which
 * rollbackFor Throwable rolls back with every history already saved.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.operation.AbstractAlertRulesOperationService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks the data collected for the items of alert templates against the templates' active rules.
 * An item that passes every rule raises an alert, unless an alert of the template for it is
 * still undismissed.
 */
@Component
public class VmwareAlertTemplateProcessRuleOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareHostAlertRulesOperationService vmwareHostAlertRulesOperationService;

    @Autowired
    private VmwareVmAlertRulesOperationService vmwareVmAlertRulesOperationService;

    @Transactional(rollbackFor = Throwable.class)
    public void process(List<AlertTemplateCollectedDataDto> dtos) throws VmwareAlertTemplateServiceException {
        try {
            for (AlertTemplateCollectedDataDto dto : dtos) {
                // An item needs collected values and a source vid, because the rules are checked
                // against the values and the history is keyed by the vid; an item lacking either
                // is passed over without a report.
                if (dto.getDataMapping() == null || dto.getDataMapping().isEmpty() || dto.getSourceVid() == null) {
                    continue;
                }
                AlertTemplate template = gr.get(AlertTemplate.class, dto.getAlertId());
                // A template that was deleted or is disabled raises nothing, even when data was
                // still collected for it.
                if (template == null || !template.isEnabled()) {
                    continue;
                }
                AbstractAlertRulesOperationService rulesService;
                switch (template.getType()) {
                    case HOST:
                        rulesService = vmwareHostAlertRulesOperationService;
                        break;
                    case VM:
                        rulesService = vmwareVmAlertRulesOperationService;
                        break;
                    default:
                        // datastore templates have no rule check
                        continue;
                }
                List<AlertRule> rules = gr.getMultipleByAttribute(AlertRule.class, null, "alert", template, "active", true);
                // only rules whose counter was collected can be checked
                rules = rules.stream().filter(rule -> rule.getCounterType() != null
                        && dto.getDataMapping().containsKey(rule.getCounterType().name())).collect(Collectors.toList());
                // With no checkable rule left, the rules service is not called at all.
                if (rules.isEmpty()) {
                    continue;
                }
                VmwareAlertRulesOperationRequest request = new VmwareAlertRulesOperationRequest()
                        .setAlertId(template.getId())
                        .setSourceVid(dto.getSourceVid())
                        .setRules(rules)
                        .setDataMapping(dto.getDataMapping())
                        .setCollectedDate(dto.getCollectedDate());
                AlertRulesOperationResponse response;
                try {
                    response = rulesService.process(request);
                } catch (Throwable t) {
                    // Reporting and continuing keeps one failing check from stopping the other
                    // items and from reaching the outer catch, which would end and roll back the
                    // whole batch.
                    alerter.error(t);
                    continue;
                }
                // The cast holds for both rules services, and a null isPassed counts as not
                // passed. The exists check keeps at most one undismissed history per template and
                // source: repeated passing collections add nothing until that history is
                // dismissed, after which the next pass raises a new one.
                if (Boolean.TRUE.equals(((VmwareAlertRulesOperationResponse) response).getIsPassed())
                        && !gr.exists(AlertHistory.class, "alertId", template.getId(), "sourceVid", dto.getSourceVid(), "dismissed", false)) {
                    gr.save(createHistory(template, dto, rules));
                }
            }
        } catch (Throwable t) {
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    private AlertHistory createHistory(AlertTemplate template, AlertTemplateCollectedDataDto dto, List<AlertRule> rules) {
        // The source name falls back to the vid when the inventory has no item for it or the item
        // is not Identifiable.
        Object source = InventoryUtils.get(gr, dto.getSourceVid());
        String sourceName = source instanceof Identifiable ? ((Identifiable) source).getName() : dto.getSourceVid();
        // Each rule becomes its counter name, condition and threshold, a % sign for PERCENT rules,
        // and the collected value in brackets, all joined by commas. For a PERCENT rule with
        // threshold 80 where 92.5 was collected, the part after the condition reads 80 % (92.5).
        String description = rules.stream()
                .map(rule -> rule.getCounterType().name() + " " + rule.getCondition() + " " + rule.getConditionVal()
                        + (rule.getMetricUnit() == AlertRule.METRIC_UNIT.PERCENT ? " %" : "")
                        + " (" + dto.getDataMapping().get(rule.getCounterType().name()) + ")")
                .collect(Collectors.joining(", "));
        // Mail is due only when the template asks for it and has a non-empty address. Otherwise
        // the history stores an empty address and starts with hasSentMail true, so only histories
        // with mail due start with it false.
        boolean mail = template.isSentMail() && template.getEmailAddress() != null && !template.getEmailAddress().isEmpty();
        // Severity is mapped by constant name, so each template severity needs a SEVERITY_TYPE
        // constant of the same name, or valueOf throws and process ends the batch. The record is
        // dated by the collection time when known, else by the current time.
        return new AlertHistory()
                .setAlertId(template.getId())
                .setName(template.getName())
                .setSourceVid(dto.getSourceVid())
                .setSourceName(sourceName)
                .setSeverity(AlertHistory.SEVERITY_TYPE.valueOf(template.getSeverity().name()))
                .setDescription(description)
                .setTriggered(dto.getCollectedDate() != null ? dto.getCollectedDate() : DatetimeUtils.getCurrentDatetime())
                .setDismissed(false)
                .setEmailAddress(mail ? template.getEmailAddress() : "")
                .setHasSentMail(!mail);
    }
}
