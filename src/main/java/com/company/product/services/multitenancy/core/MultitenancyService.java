/*
 * Spring service that acts as a single entry point for tenant management. Most methods pass
 * straight through to one of the injected operation beans, which cover create, update and remove,
 * enabled state, locking, remote tenant info, discovery and user authentication. Their
 * MultitenancyServiceException is passed back unchanged. The few methods with their own logic work
 * on a Tenant fetched by UUID, and they catch every Throwable and rethrow it wrapped in
 * MultitenancyServiceException. Startup work runs through enableOnStartup after initialization,
 * and a static method pushes debug flags to three request handlers at once.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.operations.DiscoverTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantInfoOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantLockingOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantStateOperation;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.socket.ProxyModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	protected MultitenancyInfoService multitenancyInfoService;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	protected ConfigurationInfoService configurationInfoService;

	@Autowired
	private ManageTenantStateOperation manageTenantStateOperation;

	@Autowired
	protected ManageTenantLockingOperation manageTenantLockingOperation;

	@Autowired
	private ManageRemoteTenantInfoOperation manageRemoteTenantInfoOperation;

	@Autowired
	private ManageTenantOperation manageTenantOperation;

	@Autowired
	private DiscoverTenantOperation discoverTenantOperation;

	@Autowired
	private ManageRemoteTenantOperation manageRemoteTenantOperation;

	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	/**
	 * The AlerterMt qualifier picks which Alerter bean is injected here; clearAlarmsForTenant uses
	 * this instance.
	 */
	@Autowired
	@Qualifier("AlerterMt")
	protected Alerter alerter;

	/**
	 * Runs through the PostInitialize hook rather than the constructor, so the injected state
	 * operation is present when enableOnStartup is called.
	 */
	@PostInitialize
	public void initialize() {
		manageTenantStateOperation.enableOnStartup();
	}

	/**
	 * Remote and local tenants are judged differently. A remote tenant counts as configured when a
	 * connection is open for its UUID. A local one counts when the product configuration read for
	 * that tenant reports every mandatory setting present. Any error, including a null tenant
	 * failing on isRemoteTenant, comes out as MultitenancyServiceException.
	 */
	public boolean isConfigured(final Tenant tenant) throws MultitenancyServiceException {
		try {
			if (tenant.isRemoteTenant()) {
				return remoteTenantConnectionInfoService.isConnected(tenant.getUuid());
			} else {
				// The configuration is read inside a RunAsClosure started by runAsSystem with the
				// tenant's UUID, so it is fetched in that tenant's context. execute is generic,
				// hence the unchecked cast back to ProductConfigurationResponse below.
				RunAsClosure runAsClosure = new RunAsClosure() {

					@Override
					public <T> T execute() throws Exception {
						return (T) configurationInfoService.getProductConfiguration();
					}

				};
				ProductConfigurationResponse response = (ProductConfigurationResponse) runAsClosure.runAsSystem(tenant.getUuid());
				return response.areMandatoryConfigured();
			}
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
	}

	public Tenant create(CreateTenantRequest request) throws MultitenancyServiceException {
		return manageTenantOperation.create(request);
	}

	public Tenant update(UpdateTenantRequest request) throws MultitenancyServiceException {
		return manageTenantOperation.update(request);
	}

	public void rollback(Tenant tenant) throws MultitenancyServiceException {
		manageTenantOperation.rollback(tenant);
	}

	public void enable(EnableTenantRequest request) throws MultitenancyServiceException {
		manageTenantStateOperation.enable(request);
	}

	public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
		manageTenantStateOperation.setEnabledState(request);
	}

	public void setMasterTenantState(boolean enable, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		manageTenantStateOperation.setMasterTenantState(enable, reason);
	}

	public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		manageTenantStateOperation.startEnabledNonStartedLocalTenants(reason);
	}

	public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
		return manageTenantOperation.canRemove(tenant);
	}

	public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
		manageTenantOperation.remove(request);
	}

	public void discover(DiscoverTenantRequest request) throws MultitenancyServiceException {
		discoverTenantOperation.discover(request);
	}

	/**
	 * Fetches the tenant by UUID and clears its alarms on the multitenancy alerter. A failure in
	 * either step is wrapped in MultitenancyServiceException.
	 */
	public void clearAlarmsForTenant(String tenantUuid) throws MultitenancyServiceException {
		try {
			Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
			alerter.clearAlarmsForItem(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
	}

	/**
	 * Records the host a tenant was last reached at. A tenant with no RemoteTenantInfo first gets
	 * an empty one, so the setter never runs on null. The tenant is then saved with the new
	 * address, and any failure, such as a missing tenant, is wrapped.
	 */
	public void updateLastUsedAddress(String tenantUuid, String host) throws MultitenancyServiceException {
		try {
			Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
			if (null == tenant.getRemoteTenantInfo()) {
				tenant.setRemoteTenantInfo(new RemoteTenantInfo());
			}
			tenant.getRemoteTenantInfo().setLastUsedAddress(host);
			gr.save(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
	}

	public String saveRemoteTenantInfo(String stUuid, Long tenantId) throws MultitenancyServiceException {
		return manageRemoteTenantInfoOperation.save(stUuid, tenantId);
	}

	public void revertRemoteTenantInfo(Long tenantId, RemoteTenantInfo remoteTenantInfo)
			throws MultitenancyServiceException {
		manageRemoteTenantInfoOperation.revert(tenantId, remoteTenantInfo);
	}

	public CheckUserAuthenticationResponse checkUserAuthentication(CheckUserAuthenticationRequest request) {
		return manageRemoteTenantOperation.checkUserAuthentication(request);
	}

	/**
	 * The locking methods identify a tenant by UUID and, where given, its id, and they delegate to
	 * ManageTenantLockingOperation. The Strings returned by lockTenantForEditing and
	 * refreshExclusiveLock come unchanged from that operation.
	 */
	public boolean isLocked(String uuid, Long id) throws MultitenancyServiceException {
		return manageTenantLockingOperation.isLocked(uuid, id);
	}

	public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException {
		return manageTenantLockingOperation.lockTenantForEditing(tenant);
	}

	public String refreshExclusiveLock(String uuid, Long id)
			throws MultitenancyServiceException {
		return manageTenantLockingOperation.refreshExclusiveLock(uuid, id);
	}

	public void dropExclusiveLock(String uuid) throws MultitenancyServiceException {
		manageTenantLockingOperation.dropLock(uuid);
	}

	/**
	 * Static, so it can be read without the bean; it returns the static startupException field
	 * held by ManageTenantStateOperation.
	 */
	public static Exception retrieveStartupException() {
		return ManageTenantStateOperation.startupException;
	}

    /**
     * Queues a background task under the localized text for taskNameKey. A BasicAccountInfo is
     * created at the moment of queuing and passed with the closure.
     */
    protected void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

	/**
	 * Applies the same two flags to the MSP receiving handler, the remote tenant sending handler
	 * and the proxy module, so all three log alike. Being static, it needs no bean instance.
	 */
	public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
		ReceivingRequestFromMspHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);
		SendingRequestToRemoteTenantHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);
		ProxyModule.setDebugMode(debugMode, logApiRequestsInDebugMode);
	}

	/**
	 * Unlike the pure delegates above, this catches any Throwable from the lookup and wraps it in
	 * MultitenancyServiceException.
	 */
	public Tenant getTenantByUuid(String tenantUuid) throws MultitenancyServiceException {
		try {
			return gr.getByUuid(Tenant.class, tenantUuid);
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

}
