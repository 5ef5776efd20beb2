/*
 * Collects one tenant's data per run by queuing one executor task for each collect type
 * (statistic, event, agenda, license) and using a semaphore to wait for all of them. Each type's
 * collector bean is looked up in init(). Per type, collect() loops: it fetches data from the
 * tenant with a rising call count, saves it as master, updates the tenant's last-updated time, and
 * lets the collected data decide whether to fetch again. The request's stop flag is checked
 * between steps. The first error recorded by any task fails the run, logs it and raises a failure
 * alarm, while a full success clears earlier failure alarms.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.event.TenantDataCollectFailedEvent;
import com.company.product.services.msptenantdata.core.exception.TenantDataCollectException;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollected;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationRequest;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.SpringThreadSafeBeanFactory;
import com.company.product.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(TenantDataCollectOperation.BEAN_NAME)
@Scope("prototype")
public class TenantDataCollectOperation {
	public static final String BEAN_NAME = "TenantDataCollectOperation";
	/**
	 * Static and shared by every instance. The static block fixes the iteration order STATISTIC,
	 * EVENT, AGENDA, LICENSE, and the queue is only iterated afterwards.
	 */
	private static final Queue<CommonConstants.TENANT_DATA_COLLECT_TYPE> COLLECT_TYPES = new ArrayDeque<>(CommonConstants.TENANT_DATA_COLLECT_TYPE.values().length);
	private final boolean isAsync = true;

	static {
		COLLECT_TYPES.add(CommonConstants.TENANT_DATA_COLLECT_TYPE.STATISTIC);
		COLLECT_TYPES.add(CommonConstants.TENANT_DATA_COLLECT_TYPE.EVENT);
		COLLECT_TYPES.add(CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA);
		COLLECT_TYPES.add(CommonConstants.TENANT_DATA_COLLECT_TYPE.LICENSE);
	}

	@Autowired
	protected SpringThreadSafeBeanFactory beanFactory;

	@Autowired
	@Qualifier("AlerterMtDataCollect")
	private Alerter alerter;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	@Autowired
	private TenantStatisticService tenantStatisticService;

	@Autowired
	private TaskExecutorService taskExecutorService;
	@Autowired
	private MtDataCollectService mtDataCollectService;

	private ReentrantLock LOCK = new ReentrantLock();

	/**
	 * init() replaces this map with the bean mapping, so the empty map exists only until
	 * construction finishes.
	 */
	private Map<CommonConstants.TENANT_DATA_COLLECT_TYPE, CollectTenantDataOperationIntegration> collectMap = new HashMap<CommonConstants.TENANT_DATA_COLLECT_TYPE, CollectTenantDataOperationIntegration>(COLLECT_TYPES.size());

	/**
	 * Runs after injection and maps each of the four types to its collector bean by name.
	 * collectMap.get(type) in run depends on every type in COLLECT_TYPES having an entry here.
	 */
	@PostConstruct
	private void init() {
		// spring bean
		collectMap = CollectionUtils.map(CommonConstants.TENANT_DATA_COLLECT_TYPE.STATISTIC, beanFactory.getBean("CollectTenantStatisticDataOperation"),
				CommonConstants.TENANT_DATA_COLLECT_TYPE.EVENT, beanFactory.getBean("CollectTenantEventDataOperation"),
				CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA, beanFactory.getBean("CollectTenantAgendaDataOperation"),
				CommonConstants.TENANT_DATA_COLLECT_TYPE.LICENSE, beanFactory.getBean("CollectTenantLicenseDataOperation"));
	}

	public TenantDataCollectOperationResponse run(TenantDataCollectOperationRequest request) {
		TenantDataCollectInfo tenant = request.getTenantInfo();
		DateTime startTime = DateTime.now();
		try {
			if (tenant.isEnabledDebugMode()) {
				alerter.l7info(Options.prefixedBy(tenant, tenant.getName()), "services.mt.tenant.data.collect.start", tenant.isRemoteTenant(), tenant.isFirstCollect(), tenant.getUuid());
			}
			// Holds errors from both the queued tasks and failed queue attempts; only the first is
			// rethrown later.
			List<Throwable> throwables = new ArrayList<>(0);
			int totalThread = COLLECT_TYPES.size();
			// There is one permit per type, so the acquire calls in the loop never wait. The later
			// acquire(totalThread) blocks until every queued task has released its permit. For
			// example, if 4 tasks are queued, it waits for 4 releases; if the run stops after 2
			// types, the 2 permits never taken are already free, so it waits only for 2.
			final Semaphore threadSemaphore = new Semaphore(totalThread);
			for (CommonConstants.TENANT_DATA_COLLECT_TYPE type : COLLECT_TYPES) {
				// Stopping prevents further types from being queued, but tasks already queued
				// still run and are waited for.
				if (request.isStopped()) {
					break;
				}
				try {
					threadSemaphore.acquire();
					taskExecutorService.queue(Lang.get("services.mt.tenant.data.collect.task"), BasicAccountInfo.createSystem(), factory -> {
						try {
							collect(collectMap.get(type), type, request);
						} catch (Throwable t) {
							throwables.add(t);
						} finally {
							threadSemaphore.release();
						}
					});
				} catch (Throwable t) {
					// Returns the permit for a task that could not be queued, because that task
					// will never release it.
					throwables.add(t);
					threadSemaphore.release();
				}

				if (request.isStopped()) {
					break;
				}
			}
			// wait until all queued collect tasks have released their permits
			threadSemaphore.acquire(totalThread);
			threadSemaphore.release(totalThread);

			if (throwables.size() > 0) {
				// Rethrowing sends the run to the failure path below, even when the request was
				// also stopped.
				throw throwables.get(0);
			}
			DateTime endTime = DateTime.now();
			// With no errors, a stop takes priority over success, and in that case earlier failure
			// alarms are not cleared.
			if (request.isStopped()) {
				alerter.l7info(Options.prefixedBy(tenant, tenant.getName()), "services.mt.tenant.data.collect.stopped", tenant.isRemoteTenant(), tenant.isFirstCollect(), tenant.getUuid(),
						RenderingUtils.prettySeconds(startTime, endTime));
				return TenantDataCollectOperationResponse.stopped();
			} else {
				alerter.l7info(Options.prefixedBy(tenant, tenant.getName()), "services.mt.tenant.data.collect.finished", tenant.isRemoteTenant(), tenant.isFirstCollect(), tenant.getUuid(),
						RenderingUtils.prettySeconds(startTime, endTime), RenderingUtils.expectedDuration(startTime, endTime, 30000L));
				//remove pre-alarm.
				alerter.clearAlarmsForItemByLParamAndType(tenant.getId(), ResourceConstants.TYPE.TENANT, TenantDataCollectFailedEvent.class);
				// Earlier failure alarms for the tenant are cleared only on this full-success
				// path.
				return TenantDataCollectOperationResponse.succeed();
			}
		} catch (Throwable t) {
			String reason = Utils.getMessage(t);
			alerter.l7info(Options.prefixedBy(tenant, tenant.getName()), "services.mt.tenant.data.collect.failed", tenant.isRemoteTenant(), tenant.isFirstCollect(),
					tenant.getUuid(), RenderingUtils.prettySeconds(startTime, DateTime.now()), reason);
			// Failures are logged and alarmed, then returned as a failed response rather than
			// thrown.
			generateFailedAlarm(tenant, reason);
			return TenantDataCollectOperationResponse.failed(t);
		}
	}

	/**
	 * count starts at 1 and rises once per pass. The same count goes to both the collect request
	 * and the save request of that pass.
	 */
	private void collect(CollectTenantDataOperationIntegration integration, CommonConstants.TENANT_DATA_COLLECT_TYPE type, TenantDataCollectOperationRequest request) throws Exception {
		final TenantDataCollectInfo tenantInfo = request.getTenantInfo();
		final boolean isDebugMode = tenantInfo.isEnabledDebugMode();
		boolean isContinueCollect = false;
		int count = 1;
		do {
			DateTime startTime = DateTime.now();
			//Collect Tenant Data - remote or local tenant.
			TenantDataCollectResponse response = collectTenantData(integration, tenantInfo, count);
			// Data holding several kinds also dumps its contents into the debug log.
			if (isDebugMode && (response.getCollectedData() instanceof TenantDataCollectedMultiple)) {
				alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()), "services.mt.tenant.data.collect.type.finished2",
						type, count, RenderingUtils.prettySeconds(startTime, DateTime.now()), response, response.getCollectedData().dumpData());
			} else if (isDebugMode) {
				alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()), "services.mt.tenant.data.collect.type.finished",
						type, count, RenderingUtils.prettySeconds(startTime, DateTime.now()), response);
			}

			//check if in stopped status
			if (request.isStopped()) {
				// A stop after the fetch means nothing from this pass is saved.
				break;
			}
			if (response.isFailed()) {
				// A failed fetch throws, and the task wrapper in run records the exception.
				throw new TenantDataCollectException(response.getFailedReason(), response.getThrowable());
			}

			//Save collected data to master DB.
			startTime = DateTime.now();
			// The save runs as master, so any exception from it propagates out of collect.
			TenantDataCollectedSaveResponse saveResponse = saveCollectedTenantData(tenantInfo, response.getCollectedData(), integration, count, isDebugMode);
			DateTime end = DateTime.now();
			if (isDebugMode) {
				alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()), "services.mt.tenant.data.collected.type.save.finished",
						type, count, RenderingUtils.prettySeconds(startTime, end), saveResponse);
			}

			//update the last data updated time.
			DateTime lastUpdated = tenantStatisticService.updateLastDataUpdated(tenantInfo.getId(), end);

			if (isDebugMode) {
				alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()), "services.mt.tenant.data.collect.type.updated",
						type, count, lastUpdated);
			}

			//check if in stopped status
			if (request.isStopped()) {
				// A stop here comes after this pass's data was saved and its last-updated time
				// written.
				break;
			}

			// A failed save ends this type's loop with an exception, but only after the
			// last-updated time has already been written.
			if (saveResponse.isFailed()) {
				throw new TenantDataCollectException(response.getFailedReason(), response.getThrowable());
			}

			// The collected data decides whether to continue, based on the saved record total and
			// whether this is the tenant's first collect.
			isContinueCollect = response.getCollectedData().isContinueCollect(saveResponse.getTotalRecords(), request.getTenantInfo().isFirstCollect());
			if (!isContinueCollect && request.getTenantInfo().isFirstCollect()) {
				if (isDebugMode) {
					alerter.l7info(Options.prefixedBy(tenantInfo, tenantInfo.getName()), "services.mt.tenant.data.collect.type.finished3",
							type, count);
				}
			}

			count++;
		} while (isContinueCollect);
	}

	/**
	 * A connected remote tenant is called directly. A disconnected one returns a failed response
	 * without throwing. A local tenant is collected as system in its own context, and any
	 * Throwable becomes a failed response, so collect() sees every failure through isFailed().
	 */
	private TenantDataCollectResponse collectTenantData(CollectTenantDataOperationIntegration integration, final TenantDataCollectInfo tenantInfo, final int count) throws Exception {
		if (tenantInfo.isRemoteTenant()) {
			if (multitenancyInfoService.isRemoteTenantConnected(tenantInfo.getUuid())) {
				return integration.collectRemoteTenant(TenantDataCollectRequest.create(tenantInfo, count));
			}
			return TenantDataCollectResponse.failed(Lang.get("notification.mt81.reason2"));
		}
		return new RunAsClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() {
				try {
					return (T) integration.collectLocalTenant(TenantDataCollectRequest.create(tenantInfo, count));
				} catch (Throwable t) {
					return (T) TenantDataCollectResponse.failedWithException(t);
				}
			}
		}.runAsSystem(tenantInfo.getUuid());
	}

	private TenantDataCollectedSaveResponse saveCollectedTenantData(final TenantDataCollectInfo tenant, final TenantDataCollected collectedData, final CollectTenantDataOperationIntegration integration, final int count, final boolean isDebugMode) throws Exception {
		return new RunAsClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) integration.save(new TenantDataCollectedSaveRequest(count, tenant, collectedData, isDebugMode));
			}
		}.runAsMaster();
	}

	/**
	 * The earlier failure alarm is cleared first, so each call leaves at most this one new failure
	 * alarm for the tenant. The text passed in only appears in the log line written by run.
	 */
	private void generateFailedAlarm(TenantDataCollectInfo tenant, String reason) {
		// clear any previous failed alarm before raising a new one.
		alerter.clearAlarmsForItemByLParamAndType(tenant.getId(), ResourceConstants.TYPE.TENANT, TenantDataCollectFailedEvent.class);

		if (tenant.isInaccessible()) { //the reason passed into this method is replaced.
			reason = Lang.get("services.mt.tenant.data.collect.failed.Reason1");
		} else {
			reason = Lang.get("services.mt.tenant.data.collect.failed.Reason3");
		}
		alerter.alarmError(EventConstants.SOURCE.MT, new TenantDataCollectFailedEvent(tenant, reason));
	}

}
