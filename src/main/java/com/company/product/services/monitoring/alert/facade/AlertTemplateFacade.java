/*
 * Remote API entry point for alert templates, guarded by monitoring alert permissions. Most
 * methods convert the API hypervisor type, delegate to the alert template service and wrap
 * failures in AlertTemplateManagementException. The node lookup goes to the inventory node service
 * instead and wraps failures in InventoryManagementException. Listing first repairs an unsupported
 * sort field, saving copies the DTO into an asynchronous save request, and a state update reduces
 * the requested state to an enable flag.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagement;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AlertTemplateManagement.class)
public class AlertTemplateFacade implements AlertTemplateManagement {

	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;

	@Autowired
	private AlertTemplateService alertTemplateService;

	@Autowired
	private InventoryNodeService inventoryNodeService;

	@RemotingApiMethod
	@Secured("PERMISSION_ACCESS_MONITORING_ALERT")
	public ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException {
		try {
			// Changes the caller's filter in place before it is copied into the service request. A
			// null requestDto gets past this step, fails on getFilter and reaches the caller
			// wrapped.
			sanitizeSortInRequest(requestDto);
			AlertTemplatesRequest request = new AlertTemplatesRequest()
					.setFilter(requestDto.getFilter())
					.setLoadTotalCount(requestDto.isLoadTotalCount())
					.setSearchByFilter(requestDto.isSearchByFilter())
					.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

			AlertTemplatesResponse response = alertTemplateService.listAlertTemplates(request);
			return new ListResponse<>(
					response.getItems(),
					response.getTotal()
			);
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_ACCESS_MONITORING_ALERT")
	public AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException {
		try {
			return alertTemplateService.getAlertTemplateSummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_ACCESS_MONITORING_ALERT")
	public AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
		try {
			// Sits inside the try, so a null vid reaches the caller wrapped in
			// AlertTemplateManagementException, the same as any service failure.
			ValidationUtils.assertNotNull(vid, "common.error.empty.value", "alertVid");
			return alertTemplateService.getAlertTemplate(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_EDIT__MONITORING_ALERT")
	@PreAuthorize("@AlertTemplateSecurityCheckService.canSave(#dto)")
	public void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException {
		// Sits outside the try, so a null dto fails with the validation exception itself rather
		// than with AlertTemplateManagementException.
		ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");

		try {
			// Type, severity and hypervisor type are converted to internal enums; the rest,
			// including rules, containers, objects and excluded vids, is passed through as given.
			SaveAlertTemplateRequest request = new SaveAlertTemplateRequest()
				.setVid(dto.getVid())
				.setName(dto.getName())
				.setDescription(dto.getDescription())
				.setEmailAddress(dto.getEmailAddress())
				.setIsSentMail(dto.isSentMail())
				.setType(DtoHelperService.convertTo(AlertTemplate.ALERT_TYPE.class, dto.getType()))
				.setSeverity(DtoHelperService.convertTo(AlertTemplate.SEVERITY_TYPE.class, dto.getSeverity()))
				.setRules(dto.getRules())
				.setContainers(dto.getContainers())
				.setObjects(dto.getObjects())
				.setExcludedVid(dto.getExcludedVid())
				.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));

			request.setAsync(true);
			alertTemplateService.saveAlertTemplate(request);
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_EDIT__MONITORING_ALERT")
	public void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException {
		try {
			// Enable is true only when the requested state equals ENABLED; any other state,
			// including null, disables the template.
			AlertTemplateStateRequest request = new AlertTemplateStateRequest()
				.setVid(requestDto.getVid())
				.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
				.setEnable(ApiConstants.MONITORING_ALERT_STATE.ENABLED.equals(requestDto.getState()));
			alertTemplateService.setAlertTemplateState(request);
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_EDIT__MONITORING_ALERT")
	public void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
		try {
			// The vids and the converted type go to the service with no check here.
			alertTemplateService.deleteAlertTemplate(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Exception e) {
			throw new AlertTemplateManagementException(e);
		}
	}

	/**
	 * Marked as allowed for the master tenant; the other methods leave that option unset.
	 */
	@RemotingApiMethod( isMasterTenantAllowed = true )
	@Secured( "PERMISSION_VIEW_BASIC_INVENTORY" )
	public ListResponse<InventoryNode> getAlertTemplateNodes( boolean fillInExtendedInfo, String... vidList ) throws InventoryManagementException {
		// Validation runs outside the try, so a list of 0 or 20001 vids fails with the validation
		// exception itself, before any inventory call.
		ValidationUtils.assertNotNull( vidList, "common.error.empty.value", "vidList" );
		ValidationUtils.assertInRange(
				vidList, 1, 20000, "common.error.array.length", "vidList", 1, 20000
		);

		try {
			InventoryNode[] nodes = inventoryNodeService.get( fillInExtendedInfo, vidList );
			return new ListResponse<>( Arrays.asList( nodes ) );
		} catch ( Throwable t ) {
			throw new InventoryManagementException( t );
		}
	}

	/**
	 * Checks only the first sort entry and replaces it with "updated" when it is not name,
	 * updated, state or severity, whatever its case. An accepted entry stays as written, so "NAME"
	 * remains "NAME" rather than becoming "name".
	 */
	private void sanitizeSortInRequest(AlertTemplatesRequestDto requestDto) {
		if (requestDto == null || requestDto.getFilter() == null) {
			return;
		}

		if (requestDto.getFilter().getSorts() == null || requestDto.getFilter().getSorts().isEmpty()) {
			return;
		}

		String requested = requestDto.getFilter().getSorts().get(0);
		if (!AlertTemplateFilter.isSortable(requested)) {
			requestDto.getFilter().getSorts().set(0, AlertTemplateFilter.UPDATED.getField());
		}
	}

}
