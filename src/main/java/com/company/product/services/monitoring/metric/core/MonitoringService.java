/*
 * For each call, looks up the monitoring integration registered for the request's hypervisor type
 * and forwards the call to it, so this class holds no monitoring state of its own. Most reads log
 * a failure through the monitoring alerter and rethrow it wrapped in MonitoringServiceException; a
 * few only rethrow it, and the item count turns it into 0. Saving runs either immediately or in a
 * queued task, and raises a modification event only after the integration has saved. The three
 * reset methods replace alarms on items, always dismissing before raising, and never let a failure
 * escape.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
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
import com.company.product.services.monitoring.metric.core.events.EventError277;
import com.company.product.services.monitoring.metric.core.events.EventError278;
import com.company.product.services.monitoring.metric.core.events.EventError335;
import com.company.product.services.monitoring.metric.core.events.MonitoringModifiedEvent;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Routes monitoring calls to the integration of the hypervisor type of the request, and raises the
 * alarms of items that cannot be monitored.
 */
@Service
public class MonitoringService {

    /**
     * Used both to log failures and to raise the modification event and the 277, 278 and 335
     * alarms.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Source of the per-hypervisor integrations; it is asked again on every call, so nothing is
     * cached here.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Runs the save of async requests.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    private MonitoringServiceIntegration getIntegration(CommonConstants.HvType hvType) throws MonitoringServiceException {
        MonitoringServiceIntegration integration = integrationLocatorService
                .getIntegrations(MonitoringServiceIntegration.class).get(hvType);
        // A type with no registered integration fails here with a FeatureNotSupportedException
        // cause rather than a NullPointerException further on.
        if (integration == null) {
            throw new MonitoringServiceException(new FeatureNotSupportedException("no monitoring for " + hvType));
        }
        return integration;
    }

    /**
     * Saves what is monitored and reports the change, which licensing checks again. An async
     * request is saved in a task.
     */
    public void saveMonitoring(SaveMonitoringRequest request) throws MonitoringServiceException {
        // Resolved before the async branch, so an unsupported type is thrown to the caller at once
        // even for an async request, instead of inside the task.
        MonitoringServiceIntegration integration = getIntegration(request.getHvType());
        if (request.isAsync()) {
            // The task runs under the account info created here, at queue time; the method then
            // returns without waiting, and the outcome is reported only through the request's
            // callbacks.
            taskExecutorService.queue(Lang.get("monitoring.service.save.task"), BasicAccountInfo.create(), factory -> {
                try {
                    doSaveMonitoring(integration, request);
                    // Reached only when both the save and its event succeeded.
                    request.success();
                } catch (Throwable t) {
                    // Every failure, including the wrapped one from doSaveMonitoring, goes to the
                    // request instead of the task executor.
                    request.failure(t);
                }
            });
        } else {
            // Synchronous path: a failure propagates to the caller as MonitoringServiceException.
            doSaveMonitoring(integration, request);
        }
    }

    /**
     * Shared by both paths, so logging and wrapping are the same whether or not the request is
     * async.
     */
    private void doSaveMonitoring(MonitoringServiceIntegration integration, SaveMonitoringRequest request) throws MonitoringServiceException {
        try {
            integration.saveMonitoring(request);
            // Raised only after the integration call has returned; a failure to raise it is caught
            // below like a save failure, even though the integration has already saved.
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringModifiedEvent(request.getHvType()));
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public GetMonitoringResponse getMonitoringDto(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            // setHvType returns the response itself through its chained setter, so the type asked
            // for is stamped on whatever the integration returned.
            return getIntegration(hvType).getMonitoring().setHvType(hvType);
        } catch (Throwable t) {
            // An unsupported type lands here already wrapped, so the caller then gets a
            // MonitoringServiceException whose cause is another MonitoringServiceException.
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public RadialBarChartResponse getRadialBarChartData(CollectChartDataRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).getRadialBarChartData(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public MonitoringLineChartResponse getLineChartData(CollectChartDataRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).getLineChartData(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).collectValidDates(request);
        } catch (Throwable t) {
            // Unlike the chart reads, the failure is rethrown without being logged; the same holds
            // for the existence check, the first-data date and the single-item check.
            throw new MonitoringServiceException(t);
        }
    }

    public boolean isExistedMonitoredItem(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return getIntegration(hvType).isExistedMonitoredItem();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public List<String> getMonitoredContainerVids(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return getIntegration(hvType).getMonitoredContainerVids();
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).getFirstDateTimeCollectedData(request);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).getInfraDonutChartData(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceException {
        try {
            return getIntegration(request.getHvType()).getInfraHorizontalBarChartData(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public MonitoringSummaryDto getMonitoringSummary(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return getIntegration(hvType).getMonitoringSummary();
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * How many items are monitored; 0 when they cannot be counted (the failure is logged).
     */
    public int getMonitoringItemCount(CommonConstants.HvType hvType) {
        try {
            // Also covers an unsupported type, since getIntegration's exception is caught here; a
            // 0 therefore does not distinguish an empty monitoring from a failed count.
            return getIntegration(hvType).getMonitoringItemCount();
        } catch (Throwable t) {
            alerter.error(t);
            return 0;
        }
    }

    public boolean isMonitoringItem(String vid, CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return getIntegration(hvType).isMonitoringItem(vid);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Replaces the item's "cannot be monitored" alarm with a new one: the item is not accessible.
     */
    public void resetAndGenerateEventError277(ItemMonitorable item, long typeUuid) {
        try {
            // Both alarm classes are dismissed for the item, so the new 277 replaces any earlier
            // 277 or 278 of that item instead of stacking with it. Dismissal comes first; done
            // afterwards, it would match the new alarm as well.
            alerter.dismissAlarmsWithName(item, EventError277.class, EventError278.class);
            alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError277(item, typeUuid));
        } catch (Throwable t) {
            // Failures are logged and swallowed, so alarm handling never fails the caller.
            alerter.error(t);
        }
    }

    /**
     * Replaces the item's "no data" alarm with a new one giving the reason.
     */
    public void resetAndGenerateEventError278(ItemMonitorable item, long typeUuid, String reason) {
        try {
            // Same dismissal as for 277, so a 278 with a new reason replaces one with an older
            // reason.
            alerter.dismissAlarmsWithName(item, EventError277.class, EventError278.class);
            alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError278(item, typeUuid, reason));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Replaces the alarm that more items of a kind were to be monitored than allowed.
     */
    public void resetAndGenerateEventError335(EventError335.NAME_TYPE nameType) {
        try {
            // No item is given, so every 335 alarm is dismissed whatever its NAME_TYPE: raising
            // one for HOSTS clears an earlier one for VMS.
            alerter.dismissAlarmsWithName(EventError335.class);
            alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError335(nameType));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
