/*
 * Reads, updates and summarizes per-tenant statistics records. Lookup by tenant UUID and removal
 * go through the injected gr. Criteria queries, last-update writes and the sorted list of
 * collectable tenants go through a TenantStatisticDataMiningIntegration, chosen on every call by
 * the type in the current external database settings. Collection for the master tenant is
 * delegated to CollectTenantStatisticDataService. The remaining methods are pure calculations:
 * they sum error and warning counts per source and rank a tenant's status from its state,
 * connection and issue counts.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msptenantdata.core.exception.TenantDataCollectException;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.call.TenantStatisticItemResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.operation.CollectTenantStatisticDataService;
import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.TenantStatisticDataMiningIntegration;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantStatisticService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private CollectTenantStatisticDataService tenantStatisticCollectService;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private ExternalDatabaseService externalDatabaseService;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	@Qualifier("AlerterMt")
	protected Alerter alerter;

	/**
	 * Only the settings lookup is wrapped, so a failure there becomes TenantDataCollectException.
	 * The integration lookup by settings.getType() runs outside the try.
	 */
	public TenantStatisticDataMiningIntegration getDatabaseIntegration() throws TenantDataCollectException {
		DatabaseSettings settings = null;
		try {
			settings = externalDatabaseService.getCurrentDatabaseSettings();
		} catch (Throwable t) {
			throw new TenantDataCollectException(t);
		}
		return integrationLocatorService.getIntegrations(TenantStatisticDataMiningIntegration.class)
				.get(settings.getType());
	}

	public List<TenantStatistics> getAllTenantStatistics() {
		return gr.getAll(TenantStatistics.class);
	}

	/**
	 * Goes through the tenant alias and compares tenant.uuid with the argument.
	 */
	public TenantStatistics getByTenantUuid(String tenantUuid) {
		return gr.getSingleByAttribute(TenantStatistics.class, Restriction.withAlias("tenant"), "tenant.uuid",
				tenantUuid);
	}

	/**
	 * Both collections are handed unchanged to the integration selected for the current database
	 * type.
	 */
	public ListResult getByCriteria(Filter filter, Collection<String> connectedTenantUuidList,
			Set<Long> actualEnabledTenantIds) throws TenantDataCollectException {

		return getDatabaseIntegration().getTenantStatisticByCriteria(filter, connectedTenantUuidList,
				actualEnabledTenantIds);
	}

	public Long removeByTenantUuid(String tenantUuid) {
		// Stays null when no record exists for the UUID, so callers can tell whether anything was
		// removed.
		Long tenantStatisticId = null;
		TenantStatistics tenantStatistics = getByTenantUuid(tenantUuid);
		if (tenantStatistics != null) {
			// The id is read before removal so it can be returned. The instance returned by
			// reattach, not the one looked up, is the one removed.
			tenantStatisticId = tenantStatistics.getId();
			TenantStatistics ts = gr.reattach(tenantStatistics);
			gr.remove(ts);
		}
		return tenantStatisticId;
	}

	public TenantStatisticsCollectedData collectByMasterTenant() throws TenantDataCollectException {
		return tenantStatisticCollectService.doCollectForMasterTenant();
	}

	public TenantStatisticItemResponse getTotalSummaryBySource(List<Object[]> countBySource,
			List<EventConstants.SOURCE> sources) {
		// Each row is read as [0] source ordinal (Integer), [1] severity and [2] count (Long).
		// Rows with a null severity or count add nothing.
		int errorCount = countBySource.stream().mapToInt(n -> {
			Long count = 0L;
			if (Objects.isNull(n[1]) || Objects.isNull(n[2])) {
				return count.intValue();
			}
			// A row counts only when its ordinal equals that of one of the requested sources.
			final boolean isSameSource = sources.stream().anyMatch(t -> t.ordinal() == ((Integer) n[0]).intValue());
			if (isSameSource && n[1].equals(PlatformEventConstants.SEVERITY.ERROR)) {
				count = ((Long) n[2]);
			}
			return count.intValue();
		}).sum();
		// Same pass as above but for WARNING severity, so the list is walked twice.
		int warningCount = countBySource.stream().mapToInt(n -> {
			Long count = 0L;
			if (Objects.isNull(n[1]) || Objects.isNull(n[2])) {
				return count.intValue();
			}
			final boolean isSameSource = sources.stream().anyMatch(t -> t.ordinal() == ((Integer) n[0]).intValue());
			if (isSameSource && n[1].equals(PlatformEventConstants.SEVERITY.WARNING)) {
				count = ((Long) n[2]);
			}
			return count.intValue();
		}).sum();
		// Example: for a source with ordinal 1 and rows {1, ERROR, 3}, {1, WARNING, 2}, {2, ERROR,
		// 5}, the result is errors 3, warnings 2, total 5. The ordinal-2 row is ignored.
		return new TenantStatisticItemResponse().setErrorCount(errorCount).setWarningCount(warningCount)
				.setTotalIssues(errorCount + warningCount);
	}

	/**
	 * The checks run in a fixed precedence (disabled, inaccessible, disconnected, error, warning,
	 * good) and the first match wins. Example: a disabled tenant with 4 errors is DISABLE. An
	 * enabled, accessible, connected tenant with 0 errors and 2 warnings is WARNING.
	 */
	public TenantStatistics.STATUS_ORDER getTenantStatusOrder(StateInfo tenantState, int tenantErrorCount,
			int tenantWarningCount, boolean isConnected) {
		if (!tenantState.getEnabled()) {
			return TenantStatistics.STATUS_ORDER.DISABLE;
		}
		if (tenantState.getState().isInaccessible()) {
			return TenantStatistics.STATUS_ORDER.INACCESSIBLE;
		}
		if (!isConnected) {
			return TenantStatistics.STATUS_ORDER.DISCONNECT;
		}
		if (tenantErrorCount > 0) {
			return TenantStatistics.STATUS_ORDER.ERROR;
		} else if (tenantWarningCount > 0) {
			return TenantStatistics.STATUS_ORDER.WARNING;
		}
		return TenantStatistics.STATUS_ORDER.GOOD;
	}

	/**
	 * Null counts count as zero, errors outrank warnings, and the enum's numeric value is
	 * returned. Example: (null, 3) gives the WARNING value and (0, 0) gives GOOD. Unlike
	 * getTenantStatusOrder, this ignores tenant state and connection.
	 */
	public int getStatusOrder(Integer errorCount, Integer warningCount) {
		if (errorCount != null && errorCount > 0) {
			return TenantStatistics.STATUS_ORDER.ERROR.getValue();
		} else if (warningCount != null && warningCount > 0) {
			return TenantStatistics.STATUS_ORDER.WARNING.getValue();
		}
		return TenantStatistics.STATUS_ORDER.GOOD.getValue();
	}

	public DateTime updateLastDataUpdated(final Long tenantId, final DateTime lastUpdatedTime) throws Exception {
		// A null time returns null at once, without opening a write.
		if (lastUpdatedTime == null) {
			return null;
		}
		// The integration call runs inside gr.writeAndReturn. The time is returned only when the
		// integration reports true, and otherwise the result is null.
		return gr.writeAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				boolean updated = getDatabaseIntegration().updateLastDataUpdated(tenantId, lastUpdatedTime);
				if (!updated) {
					return null;
				}
				return (T) lastUpdatedTime;
			}
		});
	}

	/**
	 * A null id does nothing. Otherwise, inside gr.write, the integration stores null as the
	 * tenant's last update time.
	 */
	public void resetLastDataUpdated(Long tenantId) throws Exception {
		if (tenantId != null) {
			gr.write(() -> {
				getDatabaseIntegration().updateLastDataUpdated(tenantId, null);
			});
		}
	}

	public DateTime getLastDataUpdated(final String tenantUuid) throws Exception {
		// Reads through gr.readAndReturn. A tenant without a statistics record yields null rather
		// than an error.
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				TenantStatistics tenantStatistics = getByTenantUuid(tenantUuid);
				return tenantStatistics == null ? null : (T) tenantStatistics.getLastDataUpdated();
			}
		});
	}

	/**
	 * Selection and ordering are left to the integration for the current database type.
	 */
	public Set<TenantDataCollectInfo> getSortedTenantDataCollectable() throws TenantDataCollectException {
		return getDatabaseIntegration().getSortedTenantDataCollectable();
	}
}
