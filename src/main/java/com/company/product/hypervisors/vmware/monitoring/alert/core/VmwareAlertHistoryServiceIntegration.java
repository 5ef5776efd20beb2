/*
 * Builds the VMware alert-history views and actions behind AlertHistoryServiceIntegration: a
 * severity summary, a filtered page of entries, dismissal of selected entries, and a trigger for
 * the alert e-mail operation. The summary also trims stored history: when the undismissed count
 * reaches the limit, it asks monitoringAlertHistoryService to delete the oldest surplus before
 * reporting. Listing goes through AlertHistoryDao, and e-mail sending goes through the injected
 * send-mail operation. Every public method wraps any Throwable in
 * AlertHistoryServiceIntegrationException, so callers see one checked exception type.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertHistoryDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateTriggeredSendEmailOperation;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.filter.AlertHistoryFilter;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegrationException;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareAlertHistoryServiceIntegration implements AlertHistoryServiceIntegration {
	@Autowired
	private GenericResolver gr;
	@Autowired
	private AlertHistoryDao alertHistoryDao;
	@Autowired
	private VmwareAlertTemplateTriggeredSendEmailOperation vmwareAlertTemplateTriggeredSendEmailOperation;
	@Autowired
	private MonitoringAlertHistoryService monitoringAlertHistoryService;

	@Override
	public AlertHistorySummaryDto getAlertHistorySummary() throws AlertHistoryServiceIntegrationException {
		try {
			//Get count only
			int countAlertHistory = gr.getInstanceCount(AlertHistory.class, null, "dismissed", false);

			//If number of alerts reaches 1000 or more, delete old ones
			if (countAlertHistory >= VmwareConstants.MAX_MONITORING_ALERT_HISTORY_ITEM) {
				// The surplus is the count minus the limit, so reaching the limit exactly asks for
				// zero deletions. For example, 1,050 undismissed entries against a limit of 1,000
				// asks for the 50 oldest to go.
				monitoringAlertHistoryService.deleteOldestAlertHistory(Long.valueOf(countAlertHistory).intValue() - VmwareConstants.MAX_MONITORING_ALERT_HISTORY_ITEM);

				//The maximum number of alert history will be 1000
				countAlertHistory = VmwareConstants.MAX_MONITORING_ALERT_HISTORY_ITEM;
			}

			// The critical and error counts are taken after trimming, with the same
			// dismissed=false condition plus a severity value.
			int countCriticalAlertHistory = gr.getInstanceCount(AlertHistory.class, null, "dismissed", false, "severity", AlertHistory.SEVERITY_TYPE.CRITICAL);
			int countErrorAlertHistory = gr.getInstanceCount(AlertHistory.class, null, "dismissed", false, "severity", AlertHistory.SEVERITY_TYPE.ERROR);

			// Caution is not counted on its own; it is whatever remains of the capped total after
			// critical and error are subtracted. For example, 1,000 total, 120 critical and 300
			// error gives 580 caution.
			return new AlertHistorySummaryDto()
					.setCountAlertHistory(countAlertHistory)
					.setCountCriticalAlertHistory(countCriticalAlertHistory)
					.setCountErrorAlertHistory(countErrorAlertHistory)
					.setCountCautionAlertHistory(countAlertHistory - (countCriticalAlertHistory + countErrorAlertHistory));
		} catch (Throwable t) {
			// Throwable is caught so that runtime errors are wrapped too, not only checked ones.
			throw new AlertHistoryServiceIntegrationException(t);
		}
	}

	/**
	 * Loads every entity matching the given vids, sets the dismissed flag on each, then saves them
	 * all in one batch call rather than one save per entity.
	 */
	@Override
	public void dismissAlertHistory(String[] vidList) throws AlertHistoryServiceIntegrationException {
		try {
			// Arrays.asList throws a NullPointerException on a null array, and that exception is
			// wrapped like any other failure.
			List<AlertHistory> alertHistories = InventoryUtils.get(gr, Arrays.asList(vidList));
			for (AlertHistory alertHistory : alertHistories) {
				alertHistory.setDismissed(true);
			}
			gr.save(alertHistories);
		} catch (Throwable t) {
			throw new AlertHistoryServiceIntegrationException(t);
		}
	}

	@Override
	public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException {
		try {
			// The request's filter criteria are mapped onto AlertHistoryFilter fields before the
			// DAO query.
			Filter filter = FilterUtils.convertCriteria(AlertHistoryFilter.class, request.getFilter());
			ListResult list = alertHistoryDao.getAlertHistoriesByCriteria(filter);
			// The response pairs the returned page with the DAO's total count, so paging callers
			// see the full match count, not just the page size.
			return new AlertHistoriesResponse(list.getList(), list.getTotalCount());
		} catch (Throwable t) {
			throw new AlertHistoryServiceIntegrationException(t);
		}
	}

	/**
	 * Only delegates to the send-mail operation's run; which alerts are mailed is decided there.
	 */
	@Override
	public void sendMail() throws AlertHistoryServiceIntegrationException {
		try {
			vmwareAlertTemplateTriggeredSendEmailOperation.run();
		} catch (Throwable t) {
			throw new AlertHistoryServiceIntegrationException(t);
		}
	}
}
