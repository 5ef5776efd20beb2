/*
 * Provides the tenant-level helpers that tenant data collection relies on. It decides per tenant
 * whether debug logging is on, lists tenants that are unavailable or collectable, clears a
 * tenant's collected event and agenda data, and releases a tenant lock taken for data collection.
 * Debug mode is looked up first in an in-memory map keyed by tenant UUID, which this service
 * instance shares across all its callers, and then falls back to a boolean setting. The
 * unavailable and collectable checks both apply the single predicate isTenantUnavailable. The
 * listing and cleanup methods wrap any Throwable in TenantServiceException.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MtDataCollectService {

	@Autowired
	private MspPreLoadService mspPreLoadService;

	@Autowired
	private TenantStatisticService tenantStatisticService;
	@Autowired
	private TenantEventService tenantEventService;
	@Autowired
	private TenantAgendaService tenantAgendaService;
	@Autowired
	private LockService lockService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMtDataCollect")
	private Alerter alerter;

	//Tenant UUID to boolean
	private final Map<String, Boolean> tenantDataCollectDebugModeMap = new ConcurrentHashMap<String, Boolean>();

	/** check setting for debug mode. */
	public boolean isEnabledDebugMode() {
		// Defaults to false when the setting has no value. isLocalTenantDebugModeEnabled calls
		// this inside a run-as-system closure for the tenant, so there it is read under that
		// tenant's context.
		return settingsService.getBooleanValue("system.mt.data.collect.debug.mode.enabled", false);
	}

	/**
	 * set debug mode for new debug mode tenant.
	 *
	 * @param tid tenant uuid
	 * @param debugEnabled whether debug mode is enabled for the tenant
	 */
	public void setTenantDataCollectDebugMode(final String tid, final boolean debugEnabled) {
		// An entry stored here takes priority over the setting in isLocalTenantDebugModeEnabled,
		// and this includes an explicit false. No method in this class removes entries.
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				// ConcurrentHashMap rejects null keys, so a null tid throws NullPointerException
				// inside the closure.
				tenantDataCollectDebugModeMap.put(tid, debugEnabled);
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	/** check local tenant's debug mode from debugModeMap first. If not available in map, check from setting for the tenant. */
	public boolean isLocalTenantDebugModeEnabled(final String tid) {
		// Lookup order is the map entry first, then the setting. For example, if the map holds
		// tid→false and the setting is true, the result is false; if there is no entry and the
		// setting is true, the result is true.
		Boolean value = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) tenantDataCollectDebugModeMap.get(tid);
			}
		}.runAsMasterSystemNoException();
		// A null here means the map has no entry for this tenant, so the setting decides.
		if (value == null) {
			value = new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) Boolean.valueOf(isEnabledDebugMode());
				}
			}.runAsSystemNoException(tid);
		}
		// Comparing with Boolean.TRUE turns a null result into false instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(value);
	}

	/**
	 * Remote tenants always report false. Any exception from the local check is logged through the
	 * alerter and also gives false, so a failed check turns debug logging off instead of reaching
	 * the caller.
	 */
	public boolean isTenantDataCollectDebugMode(String tid) {
		try {
			if (MultitenancyInfoService.isRemoteTenant(tid)) {
				//TODO support remote tenant if required.
				return false;
			}
			return isLocalTenantDebugModeEnabled(tid);
		} catch (Exception e) {
			alerter.error(Lang.get("services.mt.data.collect.debug.mode.check.failed", tid));
			return false;
		}
	}

	/** clear tenant event/agenda data collected for the tenant and reset its statistic last-updated flag. */
	public void removeTenantCollectedData(Long tenantId, String tenantName) throws TenantServiceException {
		try {
			// The tenant's inventory id built here prefixes both the start and the finish log
			// lines.
			final String vid = InventoryTypeService.toVid(ResourceConstants.TYPE.TENANT, tenantId);
			alerter.l7info(Options.prefixedByVidAndName(vid, tenantName), "services.mt.tenant.refer.items.by.tenant.unavailable.start");

			//clean tenant event and agendas
			int recordsTenantEventCleaned = tenantEventService.runRemoveTenantEventListUntilDoneByTenant(tenantId);
			// Agenda cleanup runs after event cleanup. Both counts are reported in the closing log
			// line.
			int recordsTenantAgendaCleaned = tenantAgendaService.runRemoveTenantAgendaListUntilDoneByTenant(tenantId);

			//reset flag for tenant statistics
			tenantStatisticService.resetLastDataUpdated(tenantId);

			alerter.l7info(Options.prefixedByVidAndName(vid, tenantName), "services.mt.tenant.refer.items.by.tenant.unavailable.info",
					recordsTenantEventCleaned, recordsTenantAgendaCleaned);

		} catch (final Throwable t) {
			// Because Throwable is caught, Errors are wrapped into the checked
			// TenantServiceException as well.
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Unlocks only when the tenant's current lock was taken for data collection. A tenant with no
	 * lock, or a lock held for another reason, is left untouched.
	 */
	public void clearTenantDataCollectLock(Long tenantId) {
		LockResult checkLockedResult = lockService.getLockedResult(ResourceConstants.TYPE.TENANT, tenantId);
		if (checkLockedResult != null && checkLockedResult.getLockReason() == LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION) {
			lockService.unlock(checkLockedResult);
		}
	}

	/** get unavailable tenants (disabled, inaccessible or remote tenant not connected). */
	public Set<TenantDataCollectInfo> getInaccessibleTenant() throws TenantServiceException {
		try {
			// Every tenant is loaded with no enabled filter, so disabled tenants are reported here
			// as unavailable.
			Collection<Tenant> tenants = gr.getAll(Tenant.class);
			Set<TenantDataCollectInfo> tenantDataCollectInfos = new HashSet<TenantDataCollectInfo>();
			for (Tenant tenant : tenants) {
				// Each tenant's getStateInfo() and its state must be non-null, or the catch wraps
				// the resulting exception.
				if (isTenantUnavailable(tenant.getUuid(), tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(),
						tenant.getStateInfo().getState().isInaccessible())) {
					tenantDataCollectInfos.add(new TenantDataCollectInfo(tenant.getUuid(), tenant.getId(), tenant.getName()));
				}
			}
			return tenantDataCollectInfos;
		} catch (final Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/** tenant is unavailable when tenant is disabled, inaccessible. or remote tenant not connected.  */
	public boolean isTenantUnavailable(String uuid, boolean isRemoteTenant, boolean enabled, boolean isInaccessible) {
		// A local tenant counts as connected without any lookup. Only remote tenants query their
		// live connection.
		boolean isRemoteTenantConnected = !isRemoteTenant || multitenancyInfoService.isRemoteTenantConnected(uuid);
		// Both the stored enabled flag and MultitenancyInfoService.isEnabled(uuid) must be true.
		// For example, a remote tenant that is enabled and accessible but disconnected yields
		// true.
		return !enabled || !MultitenancyInfoService.isEnabled(uuid) || isInaccessible || !isRemoteTenantConnected;
	}

	public int countTenantDataCollectable() throws TenantServiceException {
		try {
			// Starts from the enabled-tenant list and also drops tenants that fail the
			// availability predicate, then counts what remains.
			Collection<Tenant> tenants = getEnabledTenantList();
			int count = 0;
			for (Tenant tenant : tenants) {
				if (isTenantUnavailable(tenant.getUuid(), tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible())) {
					continue;
				}
				count++;
			}
			return count;
		} catch (final Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	public Collection<Tenant> getEnabledTenantList() throws TenantServiceException {
		try {
			// The ids from MultitenancyInfoService act as a second filter. An empty set returns
			// before any query runs.
			Set<Long> actualEnabledTenantIds = MultitenancyInfoService.getActualEnabledTenantIds();
			if (actualEnabledTenantIds.isEmpty()) {
				return Collections.emptyList();
			}

			// Queries tenants whose stateInfo.enabled is true, using the stateInfo alias for the
			// join.
			Collection<Tenant> tenants = gr.getMultipleByAttribute(Tenant.class,
					Restriction.withAlias("stateInfo"), "stateInfo.enabled", true);
			if (tenants == null) {
				return Collections.emptyList();
			}

			// Keeps only tenants present in both sources. For example, query ids {1,2,3} with
			// actual ids {2,3,7} give tenants 2 and 3.
			return tenants.stream().filter(tenant -> actualEnabledTenantIds.contains(tenant.getId()))
					.collect(Collectors.toList());
		} catch (final Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	public Set<TenantDataCollectInfo> getSortedTenantDataCollectable() throws TenantServiceException {
		try {
			// Ordering and selection come entirely from TenantStatisticService; this method only
			// wraps failures.
			return tenantStatisticService.getSortedTenantDataCollectable();
		} catch (final Throwable t) {
			throw new TenantServiceException(t);
		}
	}

}
