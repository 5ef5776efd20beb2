/*
 * Writes an alert template and everything under it in one transaction, and any failure is rethrown
 * wrapped. The template row is saved first, because its generated id links every other row. Rules
 * and excluded vids are deleted and rewritten on every save. Containers and objects are matched to
 * the request by source vid, so matched rows keep their ids and added dates while unmatched rows
 * are removed. Finally, history rows are deleted for vids the template no longer checks.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates an alert template, or changes the one with the request's vid, with its rules,
 * containers, objects and excluded items. Items a changed template no longer checks lose their
 * alert history.
 */
@Component
public class VmwareAlertTemplateDataSaveOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    @Transactional(rollbackFor = Throwable.class)
    public void run(SaveAlertTemplateRequest request) throws VmwareAlertTemplateServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // When no vid is given, or the lookup returns null, a new template is created with the
            // current time as its added date.
            AlertTemplate template = request.getVid() != null ? InventoryUtils.get(gr, request.getVid()) : null;
            if (template == null) {
                template = new AlertTemplate().setAdded(now);
            }
            // Every field is overwritten from the request, nulls included. A null enabled flag
            // becomes true, while a null sent-mail flag becomes false inside setSentMail.
            template.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setEmailAddress(request.getEmailAddress())
                    .setSentMail(request.getIsSentMail())
                    .setType(request.getType())
                    .setSeverity(request.getSeverity())
                    .setEnabled(request.getEnabled() == null || request.getEnabled())
                    .setUpdated(now);
            // Saved before any child row, because the identity id that the children store is
            // assigned on save.
            gr.save(template);
            final Long alertId = template.getId();

            // rules: replaced as a whole
            gr.removeByAttribute(AlertRule.class, null, "alert", template);
            List<AlertRule> rules = new ArrayList<>();
            // A null rule list leaves the template with no rules. A null active flag is stored as
            // true.
            for (AlertRuleDto dto : request.getRules() != null ? request.getRules() : Collections.<AlertRuleDto>emptyList()) {
                rules.add(new AlertRule()
                        .setAlert(template)
                        .setCounterType(DtoHelperService.convertTo(VmwareMntConstants.METRIC.class, dto.getCounterType()))
                        .setCondition(DtoHelperService.convertTo(AlertRule.CONDITION_TYPE.class, dto.getCondition()))
                        .setMetricUnit(DtoHelperService.convertTo(AlertRule.METRIC_UNIT.class, dto.getMetricUnit()))
                        .setActive(dto.getActive() == null || dto.getActive())
                        .setConditionVal(dto.getConditionVal())
                        .setConditionTime(dto.getConditionTime())
                        .setConditionTimeUnit(DtoHelperService.convertTo(AlertRule.CONDITION_TIME_UNIT.class, dto.getConditionTimeUnit())));
            }
            if (!rules.isEmpty()) {
                gr.save(rules);
            }

            // containers: kept ones get their new position, the others are replaced
            List<AlertContainer> oldContainers = gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertId);
            // Keyed by source vid. It holds both kept and new containers, and later serves as the
            // lookup for each object's parent.
            Map<String, AlertContainer> containers = new HashMap<>();
            List<AlertContainer> removedContainers = new ArrayList<>();
            Map<String, AlertContainerDto> containerDtos = new HashMap<>();
            // If the request repeats a vid, the last DTO wins here.
            for (AlertContainerDto dto : asList(request.getContainers())) {
                containerDtos.put(dto.getSourceVid(), dto);
            }
            for (AlertContainer container : oldContainers) {
                AlertContainerDto dto = containerDtos.get(container.getSourceVid());
                if (dto == null) {
                    removedContainers.add(container);
                } else {
                    // Kept containers get only the new position. Their monitored flag, type and
                    // discovery item stay as first saved.
                    containers.put(container.getSourceVid(), container.setPosition(dto.getPosition()));
                }
            }
            for (AlertContainerDto dto : asList(request.getContainers())) {
                if (containers.containsKey(dto.getSourceVid())) {
                    continue;
                }
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.getByValue(InventoryTypeService.fromVid(dto.getSourceVid()).getOne());
                // Without an explicit flag, a container is monitored only if it is an ESX host and
                // the template type is HOST. So a non-ESX container under a HOST template, or any
                // container under a VM template, is not monitored.
                boolean monitored = dto.getIsMonitored() != null ? dto.getIsMonitored()
                        : VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType) && AlertTemplate.ALERT_TYPE.HOST.equals(request.getType());
                containers.put(dto.getSourceVid(), new AlertContainer()
                        .setAlertId(alertId)
                        .setSourceId(InventoryTypeService.getIdFromVid(dto.getSourceVid()))
                        .setSourceVid(dto.getSourceVid())
                        .setSourceType(sourceType)
                        .setDiscoveryItemId(discoveryItemId(dto.getSourceVid(), sourceType))
                        .setPosition(dto.getPosition())
                        .setMonitored(monitored)
                        .setAdded(now));
            }
            // All containers are saved before the objects, so new containers have ids when objects
            // link to them as parents.
            gr.save(new ArrayList<>(containers.values()));

            // objects: kept ones get their new position and parent, the others are replaced
            List<AlertObject> oldObjects = gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertId);
            Map<String, AlertObjectDto> objectDtos = new HashMap<>();
            for (AlertObjectDto dto : asList(request.getObjects())) {
                objectDtos.put(dto.getSourceVid(), dto);
            }
            List<AlertObject> removedObjects = new ArrayList<>();
            Map<String, AlertObject> objects = new HashMap<>();
            for (AlertObject object : oldObjects) {
                AlertObjectDto dto = objectDtos.get(object.getSourceVid());
                if (dto == null) {
                    removedObjects.add(object);
                } else {
                    // The parent is looked up again on every save. A parent vid that is absent, or
                    // not among the saved containers, leaves sourceParent null.
                    objects.put(object.getSourceVid(), object.setPosition(dto.getPosition())
                            .setSourceParent(containers.get(dto.getParentContainerSourceVid())));
                }
            }
            for (AlertObjectDto dto : asList(request.getObjects())) {
                if (objects.containsKey(dto.getSourceVid())) {
                    continue;
                }
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.getByValue(InventoryTypeService.fromVid(dto.getSourceVid()).getOne());
                Object source = InventoryUtils.get(gr, dto.getSourceVid());
                // Only a VirtualMachine marked as a VM template is flagged. Datastores and items
                // that are not found are not.
                boolean template1 = source instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine
                        && ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) source).isVmTemplate();
                objects.put(dto.getSourceVid(), new AlertObject()
                        .setAlertId(alertId)
                        .setSourceId(InventoryTypeService.getIdFromVid(dto.getSourceVid()))
                        .setSourceVid(dto.getSourceVid())
                        .setSourceType(sourceType)
                        .setDiscoveryItemId(discoveryItemId(dto.getSourceVid(), sourceType))
                        .setSourceParent(containers.get(dto.getParentContainerSourceVid()))
                        .setPosition(dto.getPosition())
                        .setTemplate(template1)
                        .setAdded(now));
            }
            if (!removedObjects.isEmpty()) {
                gr.remove(removedObjects);
            }
            gr.save(new ArrayList<>(objects.values()));
            // Containers are removed last. By then, removed objects are gone and kept objects
            // point only at kept or new containers, so no stored object still references a deleted
            // container.
            if (!removedContainers.isEmpty()) {
                gr.remove(removedContainers);
            }

            // items no longer checked lose their alerts
            Set<String> checkedVids = objects.keySet().stream().collect(Collectors.toSet());
            checkedVids.addAll(containers.keySet());
            List<String> uncheckedVids = new ArrayList<>();
            removedObjects.forEach(item -> uncheckedVids.add(item.getSourceVid()));
            removedContainers.forEach(item -> uncheckedVids.add(item.getSourceVid()));
            uncheckedVids.removeIf(checkedVids::contains);
            if (!uncheckedVids.isEmpty()) {
                // Deletes only this template's history rows whose sourceVid is in the list.
                gr.removeByAttribute(AlertHistory.class, null, "alertId", alertId, "sourceVid", uncheckedVids);
            }

            // excluded items: replaced as a whole
            gr.removeByAttribute(AlertExcludedVid.class, null, "alertId", alertId);
            List<AlertExcludedVid> excluded = new ArrayList<>();
            for (String vid : asList(request.getExcludedVid())) {
                excluded.add(new AlertExcludedVid().setAlertId(alertId).setExcludedVid(vid).setAdded(now));
            }
            if (!excluded.isEmpty()) {
                gr.save(excluded);
            }
        } catch (Throwable t) {
            // Runtime failures and errors are wrapped too. With rollbackFor set to Throwable,
            // every row written above is rolled back.
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * Datastore DC containers get no discovery item. Other vids are resolved through the
     * monitoring service, giving null when none is found.
     */
    private Long discoveryItemId(String vid, VmwareConstants.TYPE sourceType) throws Exception {
        if (VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER.equals(sourceType)) {
            return null;
        }
        VmwareDiscoveryItem di = vmwareMonitoringService.getVmwareDiscoveryItem(vid);
        return di != null ? di.getId() : null;
    }

    /**
     * A null array becomes an empty list and null entries are dropped, so callers can loop without
     * checks.
     */
    private static <T> List<T> asList(T[] array) {
        return array == null ? Collections.emptyList() : Arrays.stream(array).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
