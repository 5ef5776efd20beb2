/*
 * Static helpers for talking to the Nutanix REST API. They build clients with basic authentication
 * from a discovery item or from host info, fetch single VMs, hosts, clusters, networks and storage
 * containers by UUID, and poll asynchronous tasks until they leave the queued or running state.
 * Other helpers inspect the root cause of a failure to turn it into a hierarchy condition or an
 * authorization check, map power states in both directions, read numbers from string maps and test
 * version strings. The fetch and task methods expect a client from one of the client factories,
 * which differ in base path and constructor values.
 */
package com.company.product.hypervisors.nutanix.util;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.TasksApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoErgonMetaResponseDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.text.MessageFormat;
import java.util.concurrent.TimeoutException;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.auth.HttpBasicAuth;

/**
 * All members are static and no mutable state is kept, so each call builds the client or API
 * object it needs.
 */
public class NutanixUtils {
	
	// 15 minutes
	private static final int TIMEOUT_ASYNC_JOB = 900000;
	/**
	 * Poll interval in milliseconds for waitForTask, and also the step by which its elapsed
	 * counter grows.
	 */
	private static final int WAIT_RATE = 5000;
	/**
	 * Matched against the exception message in resolveVmCondition.
	 */
	private static final String INTERNAL_SERVER_ERROR = "Internal Server Error";
	/**
	 * Matched against the response body in resolveContainerCondition; a 500 whose body lacks this
	 * text stays INACCESSIBLE.
	 */
	private static final String DOES_NOT_EXIST = "does not exist";
	private static final int HTTP500 = 500;
	private static final int HTTP401 = 401;



	/**
	 * The discovery item is read inside a resolver read: the entity is reattached through gr
	 * within the closure before getDiscoveryItem is called, and the client built from it is cast
	 * to ApiClient2. Exceptions from the resolver or the closure propagate to the caller.
	 */
	public static <T extends DiscoveryItemAware<NutanixDiscoveryItem> & Identifiable> ApiClient2 createApiClient(GenericResolver gr, T entity) throws Exception {
		return (ApiClient2) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				DiscoveryItemAware<NutanixDiscoveryItem> localEntity = (DiscoveryItemAware<NutanixDiscoveryItem>) gr.reattach(entity);
				return (T) NutanixUtils.createApiClient(localEntity.getDiscoveryItem());
			}
		});
	}

	public static ApiClient2 createApiClient(NutanixDiscoveryItem discoveryItem) {
		String host = discoveryItem.getHost();
		Integer port = discoveryItem.getPort();
		return createApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
	}

	public static ApiClient2 createImageApiClient(NutanixDiscoveryItem discoveryItem) {
		String host = discoveryItem.getHost();
		Integer port = discoveryItem.getPort();
		return createImageApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
	}

	public static ApiClient2 createApiClient(NutanixHypervisorHostInfo nutanixHypervisorHost) {
		String host = nutanixHypervisorHost.getHost();
		Integer port = nutanixHypervisorHost.getPort();
		final String username = nutanixHypervisorHost.getUsername();
		final String password = nutanixHypervisorHost.getPassword();

		return createApiClient(host, port, username, password);
	}

	/**
	 * Builds a v2.0 REST client with basic credentials registered under the key "basic". The port
	 * is turned into a string first because MessageFormat would otherwise format the Integer with
	 * locale grouping, e.g. 9440 would become "9,440" in an English locale and break the URL; a
	 * null port yields the text "null".
	 */
	private static ApiClient2 createApiClient(String host, Integer port, String username, String password) {
		ApiClient2 client = new ApiClient2(30_000, 60_000, 60_000, false);

		client.setBasePath(MessageFormat.format("https://{0}:{1}/PrismGateway/services/rest/v2.0", host, String.valueOf(port)));

		HttpBasicAuth basicAuth = new HttpBasicAuth();
		basicAuth.setUsername(username);
		basicAuth.setPassword(password);

		client.getAuthentications().put("basic", basicAuth);

		return client;
	}

	/**
	 * Mirrors createApiClient but targets the v0.8 path and passes larger values to the ApiClient2
	 * constructor (60_000, 300_000, 120_000 instead of 30_000, 60_000, 60_000).
	 */
	private static ApiClient2 createImageApiClient(String host, Integer port, String username, String password) {
		ApiClient2 client = new ApiClient2(60_000, 300_000, 120_000, false);

		client.setBasePath(MessageFormat.format("https://{0}:{1}/api/nutanix/v0.8", host, String.valueOf(port)));

		HttpBasicAuth basicAuth = new HttpBasicAuth();
		basicAuth.setUsername(username);
		basicAuth.setPassword(password);

		client.getAuthentications().put("basic", basicAuth);

		return client;
	}

	/**
	 * A new client is built through the resolver on every call, then the VM is fetched without
	 * disk or NIC details.
	 */
	public static GetDtoUhuraVmConfigDTO getVm(GenericResolver gr, VirtualMachine vm) throws Exception {
		ApiClient2 apiClient = createApiClient(gr, vm);
		return getVm(apiClient, vm.getUuid());
	}

	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, VirtualMachine vm) throws ApiException {
		return getVm(apiClient, vm.getUuid());
	}

	/**
	 * Both include flags are false, so neither disk nor NIC details are requested; use the
	 * four-argument overload to ask for them.
	 */
	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid) throws ApiException {
		VmsApi vmsApi = new VmsApi(apiClient);
		return vmsApi.getVM(vmUuid, false, false);
	}

	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid, boolean includeVmDisk, boolean includeVmNic) throws ApiException {
		VmsApi vmsApi = new VmsApi(apiClient);
		return vmsApi.getVM(vmUuid, includeVmDisk, includeVmNic);
	}

	/**
	 * Passes null for the second argument of getHost; getCluster and getStorageContainer follow
	 * the same pattern.
	 */
	public static GetDtoApplianceConfigurationNodeDTO getHost(ApiClient2 apiClient, NutanixHost host) throws ApiException {
		HostsApi hostsApi = new HostsApi(apiClient);
		return hostsApi.getHost(host.getUuid(), null);
	}

	public static GetDtoApplianceConfigurationClusterDTO getCluster(ApiClient2 apiClient, NutanixCluster cluster) throws ApiException {
		ClustersApi clustersApi = new ClustersApi(apiClient);
		return clustersApi.getCluster(cluster.getUuid(), null);
	}

	public static GetDtoAcropolisNetworkConfigDTO getNetwork(ApiClient2 apiClient, Network network) throws ApiException {
		NetworksApi networksApi = new NetworksApi(apiClient);
		return networksApi.getNetwork(network.getUuid());
	}

	public static GetDtoApplianceConfigurationContainerDTO getStorageContainer(ApiClient2 apiClient, StorageContainer storageContainer) throws ApiException {
		StorageContainersApi storageContainersApi = new StorageContainersApi(apiClient);
		return storageContainersApi.getContainer(storageContainer.getUuid(), null);
	}

	/**
	 * Starts from INACCESSIBLE and switches to NOT_FOUND when the root cause is an ApiException
	 * with code 500, or one whose message contains "Internal Server Error" whatever its code.
	 * Because && binds tighter than ||, a 404 with that text in its message also gives NOT_FOUND.
	 * A root cause that is not an ApiException, such as a socket error, stays INACCESSIBLE.
	 */
	public static Hierarchical.CONDITION resolveVmCondition(Throwable throwable) {
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
		Throwable cause = Utils.getRootCause(throwable);
		if (cause instanceof ApiException) {
			if (((ApiException) cause).getCode() == HTTP500
					|| cause.getMessage() != null && cause.getMessage().contains(INTERNAL_SERVER_ERROR)) {
				condition = Hierarchical.CONDITION.NOT_FOUND;
			}
		}
		return condition;
	}

	/**
	 * Stricter than resolveVmCondition: NOT_FOUND needs both code 500 and a response body
	 * containing "does not exist". A 500 with a null or different body, or any other code, stays
	 * INACCESSIBLE.
	 */
	public static Hierarchical.CONDITION resolveContainerCondition(Throwable throwable) {
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
		Throwable cause = Utils.getRootCause(throwable);
		if (cause instanceof ApiException) {
			ApiException apiException = (ApiException) cause;
			String responseBody = apiException.getResponseBody();
			if (apiException.getCode() == HTTP500 && (responseBody != null) && responseBody.contains(DOES_NOT_EXIST)) {
				condition = Hierarchical.CONDITION.NOT_FOUND;
			}
		}
		return condition;
	}

	/**
	 * Only the root cause is examined, so a 401 wrapped in other exceptions is still recognised. A
	 * 403, or a root cause that is not an ApiException, returns false.
	 */
	public static boolean isNotAuthorizedException(Throwable throwable) {
		Throwable cause = Utils.getRootCause(throwable);
		boolean result = false;
		if (cause instanceof ApiException) {
			ApiException apiException = (ApiException) cause;
			if (apiException.getCode() == HTTP401) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Uses the default limit TIMEOUT_ASYNC_JOB, which allows 180 polls at WAIT_RATE.
	 */
	public static GetDtoErgonTaskDTO waitForTask(String taskUuid, @N StopListener stopListener, ApiClient2 apiClient)
			throws NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException, ExecutionStoppedException {
		return waitForTask(taskUuid, TIMEOUT_ASYNC_JOB, stopListener, apiClient);
	}

	/**
	 * Rejects a null or empty UUID before any request is made. Each round checks the stop listener
	 * (skipped when it is null), sleeps WAIT_RATE, then fetches the task. Any status other than
	 * QUEUED or RUNNING is returned, failures included, so callers must inspect the status
	 * themselves, for example with getTaskFailReason. The limit counts sleep time only, not
	 * request time: with timeout 12000 the loop polls at elapsed 0, 5000 and 10000, then throws
	 * TimeoutException.
	 */
	public static GetDtoErgonTaskDTO waitForTask(String taskUuid, int timeout, @N StopListener stopListener, ApiClient2 apiClient)
			throws NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException, ExecutionStoppedException {
		if (taskUuid == null || taskUuid.isEmpty()) {
			throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.util.task.wait.argument"));
		}
		TasksApi tasksApi = new TasksApi(apiClient);

		for (int elapsed = 0; elapsed < timeout; elapsed += WAIT_RATE) {
			if (stopListener != null && stopListener.isStopped()) {
				throw new ExecutionStoppedException();
			}

			// The sleep comes before the first poll, so even a finished task is returned no sooner
			// than WAIT_RATE after the call. An interrupt here propagates as InterruptedException.
			Thread.sleep(WAIT_RATE);

			GetDtoErgonTaskDTO task = tasksApi.getTask(taskUuid, false);
			switch (task.getProgressStatus()) {
				case QUEUED:
				case RUNNING:
					// still in progress, poll again
					break;
				default:
					return task;
			}
		}
		throw new TimeoutException();
	}

	/**
	 * A missing key or an empty value yields 0. Any other non-numeric text throws
	 * NumberFormatException.
	 */
	public static Integer getIntegerValue(Map<String, String> map, String key) {
		String value = map.get(key);
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;
	}

	/**
	 * Follows the same rules as getIntegerValue; the int literal 0 is widened to long before being
	 * boxed to Long.
	 */
	public static Long getLongValue(Map<String, String> map, String key) {
		String value = map.get(key);
		return value != null && !value.isEmpty() ? Long.parseLong(value) : 0;
	}

	/**
	 * Null maps to UNKNOWN. The in-between states are folded into ON, OFF or SUSPENDED by this
	 * table: MIGRATING counts as ON; POWERING_ON, RESUMING and the other transitions count as OFF;
	 * PAUSED and SUSPENDED become SUSPENDED. Any constant not listed here throws
	 * FeatureNotSupportedException.
	 */
	public static VmSummaryProvider.POWER_STATE fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum powerState) {
		VmSummaryProvider.POWER_STATE resultingPowerState;
		if (powerState == null) {
			resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
		} else {
			switch (powerState) {
				case UNKNOWN:
					resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
					break;
				case ON:
				case MIGRATING:
					resultingPowerState = VmSummaryProvider.POWER_STATE.ON;
					break;
				case SHUTTING_DOWN:
				case POWERING_ON:
				case OFF:
				case POWERING_OFF:
				case PAUSING:
				case RESUMING:
				case RESETTING:
				case SUSPENDING:
					resultingPowerState = VmSummaryProvider.POWER_STATE.OFF;
					break;
				case PAUSED:
				case SUSPENDED:
					resultingPowerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
					break;
				default:
					throw new FeatureNotSupportedException("unsupported power state: " + powerState);
			}
		}
		return resultingPowerState;
	}

	/**
	 * Only ON, OFF and SUSPENDED have a transition. UNKNOWN or any other value throws
	 * FeatureNotSupportedException, and a null argument throws NullPointerException at the switch.
	 */
	public static CreateDtoUhuraVMPowerStateDTO.TransitionEnum toNutanixPowerState(VmSummaryProvider.POWER_STATE powerState) {
		CreateDtoUhuraVMPowerStateDTO.TransitionEnum resultingPowerState;
		switch (powerState) {
			case ON:
				resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON;
				break;
			case OFF:
				resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.OFF;
				break;
			case SUSPENDED:
				resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.SUSPEND;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported power state: " + powerState);
		}
		return resultingPowerState;
	}

	public static Long extractHwVersion(String version) {
		return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version);
	}

	public static boolean isBelowMinimumSupportedVersion(String version) {
		return false;
	}

	/**
	 * When the value from getVersion is in date format, it must be at least
	 * FROM_SUPPORTED_DATE_FORMAT_VERSION. Otherwise the raw string must start with one of
	 * SUPPORTED_VERSION_PREFIXES, and the first prefix that matches returns true.
	 */
	public static boolean isSupportedVersion(String version) {
		if (com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.isDateFormatVersion(com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version))) {
			return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version) >= NutanixConstants.FROM_SUPPORTED_DATE_FORMAT_VERSION;
		} else {
			for (String supportedVersionPrefix : NutanixConstants.SUPPORTED_VERSION_PREFIXES) {
				if (version.startsWith(supportedVersionPrefix)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Falls back to the localized "common.na" text when the task or its meta response is null.
	 * Otherwise the error code and detail are formatted into the
	 * "nutanix.services.util.task.reason" message.
	 */
	public static String getTaskFailReason(GetDtoErgonTaskDTO taskDto) {
		String reason;
		if (taskDto == null || taskDto.getMetaResponse() == null) {
			reason = Lang.get("common.na");
		} else {
			GetDtoErgonMetaResponseDTO metaResponse = taskDto.getMetaResponse();
			reason = Lang.get("nutanix.services.util.task.reason", metaResponse.getErrorCode(), metaResponse.getErrorDetail());
		}
		return reason;
	}
}
