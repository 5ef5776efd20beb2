/*
 * Exposes monitoring operations as remoting API methods, each gated by Spring Security permissions
 * and most by a licensing check. Each method converts the incoming API DTOs and enums into
 * service-layer requests. It delegates to MonitoringService, PolicyService or InventoryNodeService
 * and maps the replies back into API DTOs. Four of the chart and date methods first read a
 * settings flag and, when monitoring is disabled, return null or an empty list without calling the
 * service. Failures inside each try block are rethrown wrapped in MonitoringManagementException,
 * or in InventoryManagementException for the node lookup.
 */
package com.company.product.services.monitoring.metric.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.DonutChartDto;
import com.company.product.api.services.monitoring.common.dto.FirstTimeDataRequestDto;
import com.company.product.api.services.monitoring.common.dto.HorizontalBarChartDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.common.dto.RadialBarChartDto;
import com.company.product.api.services.monitoring.metric.MonitoringManagement;
import com.company.product.api.services.monitoring.metric.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.metric.dto.InfrastructureChartRequestDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.call.CollectChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.RadialBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MonitoringManagement.class)
public class MonitoringFacade implements MonitoringManagement {
    /**
     * Monitoring-specific alerter; only the radial and line chart methods log through it, once for
     * the request and once for the response.
     */
    @Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;
    
    /**
     * Passed to InventoryUtils to load the object behind a request's vid, which is then used as
     * the log prefix.
     */
    @Autowired private GenericResolver gr;
    @Autowired private MonitoringService monitoringService;
    @Autowired private PolicyService policyService;
    /**
     * Read for the "system.monitoring.service.disable" flag, with false as the fallback, so
     * monitoring stays enabled unless the flag is set true.
     */
    @Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
    /**
     * Used only by getMonitoringNodes.
     */
    @Autowired
	private InventoryNodeService inventoryNodeService;
    
    
	/**
	 * Besides the manage permission, the MonitoringSecurityCheckService bean's canSave check must
	 * accept this dto before the body runs.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_MONITORING_METRIC")
	@PreAuthorize("@MonitoringSecurityCheckService.canSave(#dto)")
	public void saveMonitoring(MonitoringDto dto) throws MonitoringManagementException {
		// Runs before the try, so whatever it throws for a null dto reaches the caller unwrapped.
		ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[] { "dto" });
		try {
			// Copies the dto's containers, objects, policy rule group and excluded vids as they
			// are. Only the hypervisor type is converted, from the API enum to the common enum.
			SaveMonitoringRequest request = new SaveMonitoringRequest().setContainers(dto.getContainers())
																	   .setObjects(dto.getObjects())
																	   .setPolicyRuleGroup(dto.getPolicyRuleGroup())
																	   .setExcludedVid(dto.getExcludedVid())
																	   .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));
			// Marks the save as asynchronous before handing it over. The method returns nothing,
			// so a caller learns of problems only through exceptions raised by the call itself.
			request.setAsync(true);
			monitoringService.saveMonitoring(request);
		} catch (Exception e) {
			throw new MonitoringManagementException(e);
		}
	}
	
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public MonitoringDto getMonitoring(ApiConstants.HvType hvType) throws MonitoringManagementException {
		try {
			// The hypervisor type is converted to the common enum going in and back to the API
			// enum coming out. The other response fields are copied unchanged.
			GetMonitoringResponse response = monitoringService.getMonitoringDto(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
			return new MonitoringDto().setContainers(response.getContainers())
									  .setObjects(response.getObjects())
									  .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, 
											  response.getHvType()))
									  .setExcludedVid(response.getExcludedVid()) 
									  .setPolicyRuleGroup(response.getPolicyRuleGroup());
		} catch (Exception e) {
			throw new MonitoringManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public RadialBarChartDto getRadialBarChartData(CollectChartDataRequestDto request) throws MonitoringManagementException {
		try {
			// When monitoring is disabled, the method returns null before resolving the object,
			// logging or calling the service.
			if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
				return null;
			}
			// Start time for the elapsed figure in the response log. For example, if the end
			// reading is 1500 ms later, prettyMilliseconds renders 1500.
			DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
			// Resolves the request's vid through the resolver and casts the result to
			// Identifiable, so both log entries carry that object as prefix.
			Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, request.getVid());
			alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.radial.barchart.request", new Object[] { request.toString() });
			RadialBarChartResponse res = monitoringService.getRadialBarChartData(convertToCollectChartDataRequest(request));
			RadialBarChartDto dto = null;
			// A null service response leaves dto null. The method then returns null and logs an
			// empty string as the response text.
			if (res != null) {
				dto = new RadialBarChartDto().setValue(res.getValue())
											 .setDescription(res.getDescription())
											 .setDescription1(res.getDescription1())
											 .setAvailable(res.isAvailable());
			}
			alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.radial.barchart.response", 
					new Object[]{ RenderingUtils.prettyMilliseconds(DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()), dto != null ? dto.toString() : "" });
			return dto;
		} catch (Exception e) {
			throw new MonitoringManagementException(e);
		}
	}
	
	/**
	 * Same flow as the radial chart: disable check, object lookup, request log, conversion,
	 * service call and timed response log.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringManagementException {
		try {
			if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
				return null;
			}
			DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
			Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, request.getVid());
			alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.linechart.request", new Object[] { request.toString() });
			MonitoringLineChartResponse response = monitoringService.getLineChartData(convertToCollectChartDataRequest(request));
			// Unlike the radial chart, the response is not null-checked. A DTO is always built
			// from its values, value1s, date times and not-enough-data flag.
			MonitoringLineChartDto dto = new MonitoringLineChartDto().setValues(response.getValues()).setValue1s(response.getValue1s())
																	 .setDateTimes(response.getDateTimes())
																	 .setNotEnoughData(response.isNotEnoughData()); 
			alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.linechart.response", 
					new Object[]{ RenderingUtils.prettyMilliseconds(DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()), dto.toString() });
			return dto;
		} catch (Exception e) {
			throw new MonitoringManagementException(e);
		}
	}

	/**
	 * Shared by both chart methods. Counter type, date filter and hypervisor type are converted
	 * enum-to-enum by DtoHelperService, while the vid and the from/to dates pass through
	 * unchanged.
	 */
	private CollectChartDataRequest convertToCollectChartDataRequest(CollectChartDataRequestDto request) {
		return new CollectChartDataRequest().setVid(request.getVid())
														 .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()))
														 .setFilter(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, request.getFilter()))
														 .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
														 .setFromDate(request.getFromDate())
														 .setToDate(request.getToDate());
	}
	
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType,SiteRecoveryActionDto.TYPE actionType) throws MonitoringManagementException {
		// Checked before the try, so a null group is reported by the validator rather than as a
		// wrapped exception.
		ValidationUtils.assertNotNull(policyRuleGroupDto, "common.error.empty.value", new Object[] { "policyRuleGroupDto" });
		try {
			// Builds the domain policy rule group from the DTO before the request that carries it
			// is assembled.
			PolicyRuleGroup policyRuleGroup = DtoHelperService.createPolicyRuleGroup(policyRuleGroupDto);
			// The request is flagged as a monitoring collection and not run on ICT. The action
			// type is converted to SiteRecoveryAction.TYPE.
			CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest().setPolicyRuleGroup(policyRuleGroup).setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
							.setActionType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType))
							.setRunOnIct(false)
							.setMonitoring(true);
			return policyService.collectObjectByPolicy(request);
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public List<DateTime> collectValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException {
		try {
			// The disabled case returns an empty list, not null, unlike the other flag-checked
			// methods.
			if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
				return Collections.emptyList();
			}
			// Both date checks sit inside the try, so a missing date surfaces as
			// MonitoringManagementException. The message arguments name them startDate and
			// finishDate.
			ValidationUtils.assertNotNull(requestDto.getFromDate(), "common.error.empty.value", new Object[] { "startDate" });
			ValidationUtils.assertNotNull(requestDto.getToDate(), "common.error.empty.value", new Object[] { "finishDate" });
			return monitoringService.collectValidDates(convertToCollectValidDatesRequest(requestDto));
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}
	
	/**
	 * Uses CollectValidDatesRequest.COUNTER_TYPE, a different enum from the
	 * MonitoringCollectedData.COUNTER_TYPE used by the chart conversion.
	 */
	private CollectValidDatesRequest convertToCollectValidDatesRequest(CollectValidDatesRequestDto request) {
		return new CollectValidDatesRequest().setVid(request.getVid())
														 .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
														 .setCounterType(DtoHelperService.convertTo(CollectValidDatesRequest.COUNTER_TYPE.class, request.getCounterType()))
														 .setFromDate(request.getFromDate())
														 .setToDate(request.getToDate());
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_VIEW_MONITORING_METRIC", "PERMISSION_VIEW_MONITORING_ALERT", "PERMISSION_VIEW_MONITORING_REPORT"})
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public boolean isExistedMonitoredItem(ApiConstants.HvType hvType) throws MonitoringManagementException {
		try {
			return monitoringService.isExistedMonitoredItem(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	/**
	 * Converts the hypervisor type and returns the service's vid list as it is.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public List<String> getMonitoredContainerVids(ApiConstants.HvType hvType) throws MonitoringManagementException {
		try {
			return monitoringService.getMonitoredContainerVids(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_MONITORING_METRIC")
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequestDto request) throws MonitoringManagementException {
		try {
			// Disabled monitoring yields null here, the same value a caller gets if the service
			// itself returns null.
			if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
				return null;
			}
			// Only the vid, hypervisor type and counter type are sent; this request carries no
			// date range.
			FirstTimeDataRequest serviceRequest = new FirstTimeDataRequest().setVid(request.getVid())
								 					                        .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
								 				 	                        .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()));
			return monitoringService.getFirstDateTimeCollectedData(serviceRequest);
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	/**
	 * Requires the access permission rather than the view permission and does not consult the
	 * disable flag.
	 */
	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_ACCESS_MONITORING_METRIC" })
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public DonutChartDto getInfraDonutChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException {
		try {
			CollectDonutChartDataRequest rq = new CollectDonutChartDataRequest().setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType())).setItemType(request.getItemType());
			MonitoringDonutChartResponse response = monitoringService.getInfraDonutChartData(rq);
			DonutChartDto dto = new DonutChartDto();
			// A null service response yields an empty DonutChartDto rather than null.
			if (response != null) {
				dto.setValue(response.getValue())
				   .setValue1(response.getValue1())
				   .setValue2(response.getValue2());
			}
			return dto;
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_ACCESS_MONITORING_METRIC" })
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public HorizontalBarChartDto getInfraHorizontalBarChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException {
		try {
			CollectHorizontalBarChartDataRequest rq = new CollectHorizontalBarChartDataRequest().setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
																				                 .setItemType(request.getItemType());
			// The response is used without a null check, and only value and value1 are copied into
			// the DTO.
			HorizontalBarChartResponse response = monitoringService.getInfraHorizontalBarChartData(rq);
			return new HorizontalBarChartDto().setValue(response.getValue())
										                           .setValue1(response.getValue1());
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_ACCESS_MONITORING_METRIC" })
	@Licensed(property=LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value=true)
	public MonitoringSummaryDto getMonitoringSummary(ApiConstants.HvType hvType) throws MonitoringManagementException {
		try {
			// The service already returns the API summary DTO, so it is passed back without
			// mapping.
			return monitoringService.getMonitoringSummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Throwable t) {
			throw new MonitoringManagementException(t);
		}
	}

	/**
	 * Allowed for the master tenant, needs only the basic inventory view permission and has no
	 * licensing check.
	 */
	@Override
    @RemotingApiMethod(isMasterTenantAllowed=true)
    @Secured({ "PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryNode> getMonitoringNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException{
		ValidationUtils.assertNotNull(vidList, "common.error.empty.value", new Object[] { "vidList" });
		// The vid array must hold between 1 and 20000 entries. Both checks run before the try, so
		// their errors are not wrapped.
		ValidationUtils.assertInRange(vidList, 1, 20000, "common.error.array.length", new Object[] { "vidList", 1, 20000 });
			
		try {
			// fillInExtendedInfo is passed through to the node service together with the full vid
			// array.
			InventoryNode[] nodes = inventoryNodeService.get(fillInExtendedInfo, vidList);
			// Arrays.asList gives a fixed-size list backed by the returned array, in the order the
			// service produced it.
			return new ListResponse<InventoryNode>(Arrays.asList(nodes));
		} catch (Throwable t) {
			throw new InventoryManagementException(t);
		}
	}
}
