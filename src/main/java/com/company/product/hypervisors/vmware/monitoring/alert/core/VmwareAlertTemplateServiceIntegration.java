/*
 * Provides the VMware implementation of AlertTemplateServiceIntegration: it saves, reads,
 * summarises, enables or disables, deletes and lists alert templates, and starts the
 * data-collection and rule-processing operations. Reads assemble a template DTO from the template
 * plus its rules, position-ordered containers, non-template objects and excluded vids. Deletion
 * removes those child rows and history before the templates, then raises an
 * AlertTemplateDeletedEvent through the monitoring alerter. Listing turns a source-name criterion
 * into host, VM and datastore id lists that go to AlertTemplateDao. The id and vid lookups run
 * inside gr.readAndReturn closures. Every public method wraps any Throwable in
 * AlertTemplateServiceIntegrationException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertTemplateDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateDataSaveOperation;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateProcessRuleOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateDeletedEvent;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegrationException;
import com.company.product.services.monitoring.alert.core.operation.AlertTemplateOperationManageService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareAlertTemplateServiceIntegration implements AlertTemplateServiceIntegration {
	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;
	@Autowired
	private VmwareAlertTemplateDataSaveOperation vmwareAlertTemplateDataSaveOperation;
	@Autowired
	private AlertTemplateDao alertTemplateDao;
	@Autowired
	private VmwareMonitoringDao vmwareMonitoringDao;
	@Autowired
	private AlertTemplateOperationManageService alertTemplateOperationManageService;
	@Autowired
	private VmwareAlertTemplateDataCollectOperation vmwareAlertTemplateDataCollectOperation;
	@Autowired
	private VmwareAlertTemplateProcessRuleOperation vmwareAlertTemplateProcessRuleOperation;

	/**
	 * The whole request, for new and existing templates alike, is handed to the save operation;
	 * this class does no validation of its own.
	 */
	@Override
	public void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException {
		try {
			vmwareAlertTemplateDataSaveOperation.run(request);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Returns null for a vid that resolves to no template, rather than throwing, so callers must
	 * null-check the result.
	 */
	@Override
	public AlertTemplateDto getAlertTemplate(String vid) throws AlertTemplateServiceIntegrationException {
		try {
			AlertTemplate alertTemplate = InventoryUtils.get(gr, vid);
			if (alertTemplate == null) {
				return null;
			}

			// Rules are matched on the template entity itself through the "alert" attribute, while
			// containers, objects and excluded vids are matched on its numeric id through
			// "alertId".
			List<AlertRule> rules = gr.getMultipleByAttribute(AlertRule.class, null, "alert", alertTemplate);
			AlertTemplateDto dto = toAlertTemplateDto(alertTemplate);
			dto.setRules(toAlertRuleDtoList(rules));

			// Containers are sorted ascending by position so the DTO array keeps the saved order;
			// for example, positions 2, 0, 1 come out as 0, 1, 2.
			List<AlertContainer> alertContainers = gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertTemplate.getId())
					.stream()
					.sorted(Comparator.comparing(AlertContainer::getPosition))
					.collect(Collectors.toList());
			dto.setContainers(toAlertContainerDtoArray(alertContainers));

			// Only objects with isTemplate false are included, unlike
			// getAlertTemplateObjectSourceIds, which takes every object of the template.
			List<AlertObject> alertObjects = gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertTemplate.getId(), "isTemplate", false)
					.stream()
					.sorted(Comparator.comparing(AlertObject::getPosition))
					.collect(Collectors.toList());
			dto.setObjects(toAlertObjectDtoArray(alertObjects));

			List<AlertExcludedVid> alertExcludedVids = gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", alertTemplate.getId());
			// Excluded entries are flattened to their vid strings; with none stored, the DTO gets
			// an empty array, not null.
			dto.setExcludedVid(alertExcludedVids.stream().map(AlertExcludedVid::getExcludedVid).toArray(String[]::new));
			return dto;
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Two counts are taken, and the disabled figure is derived from them: for example, 10
	 * templates with 7 enabled gives 3 disabled.
	 */
	@Override
	public AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException {
		try {
			int countAlertTemplate = gr.getInstanceCount(AlertTemplate.class);
			int countEnabledAlertTemplate = gr.getInstanceCount(AlertTemplate.class, null, "enabled", true);
			return new AlertTemplateSummaryDto()
					.setCountAlertTemplate(countAlertTemplate)
					.setCountEnabledAlertTemplate(countEnabledAlertTemplate)
					.setCountDisabledAlertTemplate(countAlertTemplate - countEnabledAlertTemplate);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * The template is not null-checked, so an unknown vid fails on setEnabled, and that
	 * NullPointerException is wrapped like any other failure.
	 */
	@Override
	public void updateAlertTemplateState(String vid, Boolean enabled) throws AlertTemplateServiceIntegrationException {
		try {
			AlertTemplate alertTemplate = InventoryUtils.get(gr, vid);
			alertTemplate.setEnabled(enabled);
			gr.save(alertTemplate);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Child rows are removed before the templates, so no rule, object, container, excluded vid or
	 * history row is left referring to a removed template.
	 */
	@Override
	public void deleteAlertTemplate(String[] vidList) throws AlertTemplateServiceIntegrationException {
		try {
			List<AlertTemplate> alertTemplates = InventoryUtils.get(gr, Arrays.asList(vidList));
			// Objects, containers, excluded vids and history are keyed by numeric id, so each vid
			// is converted with InventoryTypeService.getIdFromVid; rules are removed by the loaded
			// template entities instead.
			List<Long> idList = Arrays.stream(vidList)
					.map(item -> InventoryTypeService.getIdFromVid(item))
					.collect(Collectors.toList());

			gr.removeByAttribute(AlertRule.class, null, "alert", alertTemplates);
			gr.removeByAttribute(AlertObject.class, null, "alertId", idList);
			gr.removeByAttribute(AlertContainer.class, null, "alertId", idList);
			gr.removeByAttribute(AlertExcludedVid.class, null, "alertId", idList);
			gr.removeByAttribute(AlertHistory.class, null, "alertId", idList);
			gr.remove(alertTemplates);

			// The event lists the ids derived from every input vid and is tagged with the VMware
			// hypervisor type.
			alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateDeletedEvent(idList, CommonConstants.HvType.VMWARE));
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Uses the source-name criterion to build id lists of matching hosts, VMs and datastores, runs
	 * the criteria query with them, then appends a rule statistic to each returned DTO.
	 */
	@Override
	public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceIntegrationException {
		try {
			Filter filter = FilterUtils.convertCriteria(AlertTemplateFilter.class, request.getFilter());

			// An empty value means no source-name filtering; if several SOURCE_NAME criteria are
			// present, the last one read wins.
			String sourceNameFilterValue = "";
			if (filter.getCriteria() != null) {
				for (FilterCriterion criterion : filter.getCriteria()) {
					// Criteria whose names do not map to SOURCE_NAME are skipped here and handled
					// by the DAO through the filter itself.
					AlertTemplateFilter filterName = AlertTemplateFilter.getByValue(criterion.getName());
					if (AlertTemplateFilter.SOURCE_NAME.equals(filterName)) {
						sourceNameFilterValue = criterion.getValue().toString();
					}
				}
			}

			List<Long> hostdIds = new ArrayList<>();
			List<Long> vmIds = new ArrayList<>();
			List<Long> dataStoreIds = new ArrayList<>();
			// Candidate ids are fetched only when a source name was given: host ids come from
			// alert containers, and VM and datastore ids from alert objects of those types.
			if (!sourceNameFilterValue.isEmpty()) {
				hostdIds = alertTemplateDao.getAlertContainerIds();
				vmIds = alertTemplateDao.getAlertObjectIds(VmwareConstants.TYPE.VM);
				dataStoreIds = alertTemplateDao.getAlertObjectIds(VmwareConstants.TYPE.VMWARE_DATASTORE);
			}

			// Each list is narrowed to ids whose names match the filter value, but only when it is
			// non-empty, so no name query runs for an empty list.
			if (!hostdIds.isEmpty()) {
				hostdIds = vmwareMonitoringDao.filterHostIdsByName(hostdIds, sourceNameFilterValue);
			}
			if (!vmIds.isEmpty()) {
				vmIds = vmwareMonitoringDao.filterVmIdsByName(vmIds, sourceNameFilterValue);
			}
			if (!dataStoreIds.isEmpty()) {
				dataStoreIds = vmwareMonitoringDao.filterDatastoreIdsByName(dataStoreIds, sourceNameFilterValue);
			}

			// Without a source name all three lists are empty when passed to the DAO, along with
			// the converted filter.
			ListResult list = alertTemplateDao.getAlertTemplatesByCriteria(filter, hostdIds, vmIds, dataStoreIds);
			List<AlertTemplateDto> dtos = list.getList();
			// Each listed template costs two more DAO queries: one for all rules (null) and one
			// for active rules (true).
			for (AlertTemplateDto dto : dtos) {
				int totalRules = alertTemplateDao.countRuleInAlertTemplate(dto.getVid(), null);
				int totalActiceRule = alertTemplateDao.countRuleInAlertTemplate(dto.getVid(), true);
				// Inactive rules are derived, not counted: for example, 5 rules with 3 active
				// gives the message arguments 5, 3, 2.
				dto.setRuleDescription(Lang.get("monitoring.alerttemplate.rule.statistic", new Object[] { totalRules, totalActiceRule, totalRules - totalActiceRule }));
			}

			return new AlertTemplatesResponse(dtos, list.getTotalCount());
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Scheduling and running the collection are left to AlertTemplateOperationManageService, which
	 * receives the VMware collect operation.
	 */
	@Override
	public void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException {
		try {
			alertTemplateOperationManageService.start(vmwareAlertTemplateDataCollectOperation);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Collected data goes unchanged to the rule-processing operation, which decides which rules
	 * fire.
	 */
	@Override
	public void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> dtos) throws AlertTemplateServiceIntegrationException {
		try {
			vmwareAlertTemplateProcessRuleOperation.process(dtos);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * The state is derived from the enabled flag, the hypervisor type is fixed to VMware, and the
	 * stored type and severity values are mapped to API enums through DtoHelperService.convertTo.
	 */
	private AlertTemplateDto toAlertTemplateDto(AlertTemplate alertTemplate) {
		return new AlertTemplateDto()
				.setVid(InventoryTypeService.toVid(alertTemplate))
				.setName(alertTemplate.getName())
				.setType(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_TYPE.class, alertTemplate.getType()))
				.setDescription(alertTemplate.getDescription())
				.setEmailAddress(alertTemplate.getEmailAddress())
				.setSentMail(alertTemplate.isSentMail())
				.setSeverity(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_SEVERITY.class, alertTemplate.getSeverity()))
				.setState(alertTemplate.isEnabled() ? ApiConstants.MONITORING_ALERT_STATE.ENABLED : ApiConstants.MONITORING_ALERT_STATE.DISABLED)
				.setHvType(ApiConstants.HvType.VMWARE)
				.setAdded(alertTemplate.getAdded())
				.setUpdated(alertTemplate.getUpdated());
	}

	/**
	 * Keeps the input order of the rules; each enum-like field is converted to its API enum, while
	 * active, conditionVal and conditionTime are copied as they are.
	 */
	private List<AlertRuleDto> toAlertRuleDtoList(List<AlertRule> alertRules) {
		List<AlertRuleDto> list = new ArrayList<>();
		for (AlertRule rule : alertRules) {
			AlertRuleDto dto = new AlertRuleDto()
					.setId(rule.getId())
					.setCounterType(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_RULE_COUNTER_TYPE.class, rule.getCounterType()))
					.setCondition(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_RULE_CONDITION_TYPE.class, rule.getCondition()))
					.setMetricUnit(DtoHelperService.convertTo(ApiConstants.MONITORING_METRIC_UNIT.class, rule.getMetricUnit()))
					.setActive(rule.getActive())
					.setConditionVal(rule.getConditionVal())
					.setConditionTime(rule.getConditionTime())
					.setConditionTimeUnit(DtoHelperService.convertTo(ApiConstants.MONITORING_ALERT_RULE_CONDITION_TIME_UNIT.class, rule.getConditionTimeUnit()));

			list.add(dto);
		}

		return list;
	}

	/**
	 * The output array follows the list order, which getAlertTemplate has already sorted by
	 * position.
	 */
	private AlertContainerDto[] toAlertContainerDtoArray(List<AlertContainer> alertContainers) {
		List<AlertContainerDto> list = new ArrayList<>();
		for (AlertContainer alertContainer : alertContainers) {
			AlertContainerDto dto = new AlertContainerDto()
					.setId(alertContainer.getId())
					.setAlertId(alertContainer.getAlertId())
					.setSourceVid(alertContainer.getSourceVid())
					.setPosition(alertContainer.getPosition())
					.setIsMonitored(alertContainer.getMonitored());

			list.add(dto);
		}

		return list.toArray(new AlertContainerDto[list.size()]);
	}

	private AlertObjectDto[] toAlertObjectDtoArray(List<AlertObject> alertObjects) {
		List<AlertObjectDto> list = new ArrayList<>();
		for (AlertObject alertObject : alertObjects) {
			AlertObjectDto dto = new AlertObjectDto()
					.setId(alertObject.getId())
					.setAlertId(alertObject.getAlertId())
					.setSourceVid(alertObject.getSourceVid())
					.setPosition(alertObject.getPosition());

			// The parent container's source vid is set only when the object has a source parent;
			// otherwise the DTO field stays unset.
			AlertContainer container = alertObject.getSourceParent();
			if (container != null) {
				dto.setParentContainerSourceVid(container.getSourceVid());
			}
			list.add(dto);
		}

		return list.toArray(new AlertObjectDto[list.size()]);
	}
	/**
	 * Takes the numeric template id, not a vid, and returns the source ids of the template's
	 * containers that have isMonitored true.
	 */
	@Override
	public List<Long> getAlertTemplateHostIds(Long id) throws AlertTemplateServiceIntegrationException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					List<AlertContainer> containers = gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", id, "isMonitored", true);
					List<Long> ids = new ArrayList<>();
					for (AlertContainer container : containers) {
						ids.add(container.getSourceId());
					}
					// The unchecked cast to T is what lets readAndReturn hand back a List<Long>.
					return (T) ids;
				}
			});
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Returns the source ids of every object of the template with no isTemplate filter, so
	 * template objects are included.
	 */
	@Override
	public List<Long> getAlertTemplateObjectSourceIds(Long id) throws AlertTemplateServiceIntegrationException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					List<AlertObject> objects = gr.getMultipleByAttribute(AlertObject.class, null, "alertId", id);
					List<Long> ids = new ArrayList<>();
					for (AlertObject object : objects) {
						ids.add(object.getSourceId());
					}
					return (T) ids;
				}
			});
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Container vids come first, then object vids; the two lists are concatenated and duplicates
	 * are kept.
	 */
	@Override
	public List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					List<String> vids = new ArrayList<>();
					vids.addAll(alertTemplateDao.getAlertContainerVids());
					vids.addAll(alertTemplateDao.getAlertObjectVids());
					return (T) vids;
				}
			});
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	@Override
	public Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException {
		try {
			return gr.getInstanceCount(AlertTemplate.class);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * The object lookup runs first; the container lookup runs only when no object has that source
	 * vid.
	 */
	@Override
	public boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException {
		try {
			return gr.exists(AlertObject.class, "sourceVid", vid) || gr.exists(AlertContainer.class, "sourceVid", vid);
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}

	/**
	 * Collects the vids of monitored ESX host containers, then of non-template VM objects;
	 * containers of other types and unmonitored hosts are left out.
	 */
	@Override
	public List<String> getLicensedItemVids() throws AlertTemplateServiceIntegrationException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					List<AlertContainer> alertContainers = gr.getMultipleByAttribute(AlertContainer.class, null, "sourceType", VmwareConstants.TYPE.VMWARE_ESX, "isMonitored", true);
					List<String> vids = new ArrayList<>();
					for (AlertContainer alertContainer : alertContainers) {
						vids.add(alertContainer.getSourceVid());
					}

					List<AlertObject> alertObjects = gr.getMultipleByAttribute(AlertObject.class, null, "sourceType", VmwareConstants.TYPE.VM, "isTemplate", false);
					for (AlertObject alertObject : alertObjects) {
						vids.add(alertObject.getSourceVid());
					}

					return (T) vids;
				}
			});
		} catch (Throwable t) {
			throw new AlertTemplateServiceIntegrationException(t);
		}
	}
}
