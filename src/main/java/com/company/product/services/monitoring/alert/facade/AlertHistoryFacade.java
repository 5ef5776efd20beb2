/*
 * Remote API entry point for alert history. Each method converts the API hypervisor type into the
 * internal one, delegates to the alert history service and rethrows any exception wrapped in
 * AlertHistoryManagementException. Listing first rewrites an unsupported sort field in the
 * caller's filter, then copies the request fields into a service request and returns the items
 * together with the total.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.AlertHistoryManagement;
import com.company.product.api.services.monitoring.alert.AlertHistoryManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.alert.core.AlertHistoryService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.filter.AlertHistoryFilter;
import com.company.product.ui.api.filter.ListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AlertHistoryManagement.class)
public class AlertHistoryFacade implements AlertHistoryManagement {

	@Autowired
	private AlertHistoryService alertHistoryService;

	@RemotingApiMethod
	public ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto) throws AlertHistoryManagementException {
		try {
			// Runs before the request is built and changes the caller's filter in place. A null
			// requestDto gets past this step but then fails on getFilter below, so the caller sees
			// it as the wrapped exception.
			sanitizeSortInRequest(requestDto);
			AlertHistoriesRequest request = new AlertHistoriesRequest()
					.setFilter(requestDto.getFilter())
					.setLoadTotalCount(requestDto.isLoadTotalCount())
					.setSearchByFilter(requestDto.isSearchByFilter())
					.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

			AlertHistoriesResponse response = alertHistoryService.listAlertHistories(request);
			return new ListResponse<>(
					response.getItems(),
					response.getTotal()
			);
		} catch (Exception e) {
			throw new AlertHistoryManagementException(e);
		}
	}

	@RemotingApiMethod
	public AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException {
		try {
			return alertHistoryService.getAlertHistorySummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Exception e) {
			throw new AlertHistoryManagementException(e);
		}
	}

	@RemotingApiMethod
	public void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType) throws AlertHistoryManagementException {
		try {
			// The vids go to the service as given, with no null or length check here.
			alertHistoryService.dismissAlertHistory(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
		} catch (Exception e) {
			throw new AlertHistoryManagementException(e);
		}
	}

	/**
	 * Only the first sort entry is checked, and later entries pass unchanged. An unknown first
	 * entry such as "foo" is replaced by "triggered", so the sorts list must accept set.
	 */
	private void sanitizeSortInRequest(AlertHistoryRequestDto requestDto) {
		if (requestDto == null || requestDto.getFilter() == null) {
			return;
		}

		if (requestDto.getFilter().getSorts() == null || requestDto.getFilter().getSorts().isEmpty()) {
			return;
		}

		String requested = requestDto.getFilter().getSorts().get(0);
		// The map passed here holds every history field, keyed by its lowercase name, so
		// "sourcename" maps to "sourceName".
		if (!FilterUtils.isSortable(AlertHistoryFilter.getSortableMap(), requested)) {
			requestDto.getFilter().getSorts().set(0, AlertHistoryFilter.TRIGGERED.getField());
		}
	}


}
