package com.company.product.services.scanserver.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.scanserver.ScanServerManagementException;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ExpandCloseContextRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError349;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError350;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError367;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal00;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal01;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.ScanServerSessionContext;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.RegisterScanServerObject;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.events.DiskAntivirusScanFailedErrorEvent;
import com.company.product.services.scanserver.core.events.DiskAntivirusScanFailedInfectedEvent;
import com.company.product.services.scanserver.core.events.DiskAntivirusScanFailedWarningEvent;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.scanserver.core.operations.DiskScanRecoveryOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScanServerService {

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private JobService jobService;
	
	@Autowired
	private EphemeralDataService ephemeralDataService;

	@Autowired
	private RtsItemRecoveryService rtsItemRecoveryService;

	@Autowired
	private PhysicalTransporterHostService physicalTransporterHostService;

	@Autowired
	private DiskScanRecoveryOperation diskScanRecoveryOperation;

	@Autowired
	private DiskMountRecoveryOperation diskMountRecoveryOperation;

	@Autowired
	private ScanServerHelperService scanServerHelperService;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	@Qualifier("WindowsAgentService")
	private AgentService windowsAgentService;

	@Autowired
	@Qualifier("LinuxAgentService")
	private AgentService linuxAgentService;
	
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	
	/**
	 * Group 2 is the volume path after the marker text.
	 */
	private static final String PATTERN_GET_MOUNT_PATH = "(Starting processing volume)\\s(.+)";
	/**
	 * Group 2 is the drive letter in both this form and the one below.
	 */
	private static final String PATTERN_GET_DRIVER_LETTER1 = "(DriveLetter is not empty:\\s)([A-Z])";
	private static final String PATTERN_GET_DRIVER_LETTER2 = "(Assigning new DriveLetter\\s)([A-Z])";
	/**
	 * Group 1 is the drive letter and group 3 is the path after the colon. With find, the pair may
	 * occur anywhere in the line.
	 */
	private static final String PATTERN_GET_DRIVER_LETTER_FROM_INFECTED_FILES = "([A-Z])(:)(.+)";
	private static final Integer MAXIMUM_SCAN_LOG_LENGTH = 65535;
	private static final String SCAN_SERVER_LOG_NAME = "scan_server";
	private static final String DRIVE_ROOT_PATH_LINUX = "root";
	private static final String PROGRAM_FILES = "Program Files";
	private static final Object LOCK = new Object();
	
	/**
	 * Registration state is kept per tenant, and each tenant gets its own map on first use.
	 */
	private TenantLocal<ScanServerHolder> loads = new TenantLocal<ScanServerHolder>() {
		@Override
		protected ScanServerHolder initialValue() {
			return new ScanServerHolder();
		}
	};

	/**
	 * Per-tenant map from scan server id to its running count, agent session and agent state.
	 */
	private static class ScanServerHolder {
		private final Map<Long, RegisterScanServerObject> scanServerRunningMap = new ConcurrentHashMap<>(100);
	}

	/**
	 * Registers a Scan Server by its ID and updates the load count if needed.
	 * If the scan server load factor is exceeded, throws an exception.
	 * If we are login to Scan Procy to test connection - we bypass load limit.
	 * @param scanServerId ID of the Scan Server.
	 * @param isTestConnection boolean check is for test conenction request,
	 * we bypass the load factory of scan server.
	 * @throws ScanServerServiceException if load factor is exceeded.
	 * @return boolean, true if scan server is registered, otherwise false.
	 */
	public boolean registerScanServer(Long scanServerId, boolean isTestConnection) throws ScanServerServiceException {
		// All registration state is read and changed under the single static LOCK, shared by every
		// tenant, so count checks and updates can't interleave.
		synchronized (LOCK) {
			ScanServer scanServer = getScanServer(scanServerId);
			RegisterScanServerObject registerScanServerObject = getRegisterScanServerObject(scanServerId);
			if (registerScanServerObject == null) {
				registerScanServerObject = new RegisterScanServerObject().setRunningCount(0)
						.setAgentState(RegisterScanServerObject.AGENT_STATE.NONE);
				updateScanServerObject(scanServerId, registerScanServerObject);
			}
			int runningCount = registerScanServerObject.getRunningCount();
			// A running count above zero with no agent session means another run is still creating
			// the shared agent. UNINSTALL means the agent is about to be closed. In both cases the
			// caller gets false and is expected to retry rather than use a half-built or closing
			// session.
			if ((runningCount > 0 && registerScanServerObject.getAgentSessionUuid() == null)
					|| registerScanServerObject.getAgentState().equals(RegisterScanServerObject.AGENT_STATE.UNINSTALL)) {
				return false;
			}
			// The load factor caps concurrent runs per server. For example, with a load factor of
			// 2 and two runs registered, a third throws. Test connections skip the cap but still
			// raise the count, so they must be unregistered as well.
			if (runningCount >= scanServer.getLoadFactor() && !isTestConnection) {
				throw new ScanServerServiceException();
			}
			registerScanServerObject.setRunningCount(++runningCount);
			alerter.l7info("services.scanserver.registering", scanServerId, runningCount);
			return true;
		 }
	}

	/**
	 * Unregisters a Scan Server by its ID and updates the load count, if needed.
	 * @param scanServerId ID of the Scan Server.
	 * @param agentSessionUuid String representing the UUID of the agent session.
	 * @param isRegister boolean flag marks if scan server was registered before.
	 */
	public void unregisterScanServer(Long scanServerId, String agentSessionUuid, boolean isRegister)
			throws ScanServerServiceException {
		synchronized (LOCK) {
			// Callers pass false when registration never succeeded, so a run that never raised the
			// count does not lower it.
			if (!isRegister) {
				return;
			}
			RegisterScanServerObject registerScanServerObject = getRegisterScanServerObject(scanServerId);
			int runningCount = registerScanServerObject.getRunningCount();
			if (runningCount > 0) {
				registerScanServerObject.setRunningCount(--runningCount);
				// Only the last run to leave changes the state. It becomes UNINSTALL when an agent
				// session exists, so that session can be closed, and NONE otherwise.
				if (runningCount == 0) {
					registerScanServerObject
							.setAgentState(agentSessionUuid != null ? RegisterScanServerObject.AGENT_STATE.UNINSTALL
									: RegisterScanServerObject.AGENT_STATE.NONE);
				}
			}
			alerter.l7info("services.scanserver.unregistering", scanServerId, runningCount);
		}
	}

	private Map<Long, RegisterScanServerObject> getScanServerRunningMap() {
		return loads.get().scanServerRunningMap;
	}

	private RegisterScanServerObject getRegisterScanServerObject(Long scanServerId) {
		return getScanServerRunningMap().get(scanServerId);
	}
	
	private void updateScanServerObject(Long scanServerId, RegisterScanServerObject registerScanServerObject) {
		getScanServerRunningMap().put(scanServerId, registerScanServerObject);
	}
	
	private void removeScanServerObject(Long scanServerId) {
		getScanServerRunningMap().remove(scanServerId);
	}

	/**
	 * Retrieves the agent session UUID associated with a given scan server ID.
	 * If the scan server does not exist, this method returns null.
	 * @param scanServerId ID of the Scan Server.
	 * @return String representing the existing agent session UUID, or null if no such agent session exists.
	 */
	public String getExistingAgentSessionUuidByScanServerId(Long scanServerId) {
		RegisterScanServerObject scanServer =  getRegisterScanServerObject(scanServerId);
		return scanServer != null ? scanServer.getAgentSessionUuid() : null;
	}

	/**
	 * Updates the 'RegisterScanServerObject' associated with the provided scan server ID and removes it
	 * when the new state is NONE. If no such object exists, this method does nothing.
	 * @param scanServerId ID of the Scan Server.
	 * @param agentSessionUuid The agent session UUID associated with the Scan Server.
	 * @param agentState The new AGENT_STATE for the RegisterScanServerObject.
	 */
	public void updateRegisterScanServerObject(Long scanServerId, String agentSessionUuid,
			RegisterScanServerObject.AGENT_STATE agentState) {
		synchronized (LOCK) {
			// The default scan server is never registered, so a null or default id is ignored.
			if (scanServerId == null || isDefaultScanServer(scanServerId)) {
				return;
			}
			RegisterScanServerObject scanServerObject = getRegisterScanServerObject(scanServerId);
			if (scanServerObject != null) {
				scanServerObject.setAgentSessionUuid(agentSessionUuid).setAgentState(agentState);
				// Removing the entry on NONE makes the next registration start over with count 0,
				// no session and state NONE.
				if (scanServerObject.getAgentState().equals(RegisterScanServerObject.AGENT_STATE.NONE)) {
					removeScanServerObject(scanServerId);
				}
			}
		}
	}
	
	private boolean isDefaultScanServer(Long scanServerId) {
		return scanServerId != null && scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT);
	}

	/**
	 * Retrieves the ScanServer instance associated with the provided ID.
	 * @param id The ID of the ScanServer to retrieve.
	 * @return The ScanServer associated with the provided ID.
	 * @throws ScanServerServiceException
	 */
	public ScanServer getScanServer(Long id) throws ScanServerServiceException {
		try {
			return gr.get(ScanServer.class, id);
		} catch (Exception e) {
			throw new ScanServerServiceException(e);
		}
	}

	/**
	 * Saves or updates a ScanServer instance based on the provided SaveScanServerRequest.
	 * If the request contains an invalid ID, a new ScanServer is created and persisted.
	 * Otherwise, the existing ScanServer associated with the request's ID is updated.
	 * The result is the ID of the saved or updated ScanServer.
	 * @param request The SaveScanServerRequest containing the data for the ScanServer to be saved or updated.
	 * @return The ID of the saved or updated ScanServer.
	 * @throws ScanServerServiceException If an error occurs during the save or update operation.
	 */
	public Long save(SaveScanServerRequest request) throws ScanServerServiceException {
		try {
			// The one-element array carries the id out of the lambda, which can't assign a local
			// variable.
			Long[] result = new Long[1];
			gr.write(() -> {
				boolean isNew = !ValidationUtils.isValidId(request.getId());
				ScanServer scanServer = isNew ? new ScanServer() : gr.get(ScanServer.class, request.getId());
				
				String password = request.getCredential().getPassword();
				// The placeholder value means the client sent back the masked password, so the
				// stored password is kept.
				if ("$FAKE_PASSWORD$".equals(password)) {
					password = scanServer.getPassword();
				}
				
				scanServer.setId(request.getId()).setName(request.getName())
						.setPlatform(request.getPlatform())
						.setHost(request.getHost())
						.setType(DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class,
								request.getCredential().getType()))
						.setCredentialId(request.getCredential().getId())
						.setUsername(request.getCredential().getUsername())
						.setPassword(password)
						.setLoadFactor(request.getLoadFactor());
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// The added time is set only on creation; the updated time is set on every save.
				if (isNew) {
					scanServer.setAdded(now);
				}
				scanServer.setUpdated(now);
				gr.save(scanServer);
				result[0] = scanServer.getId();
			});

			return result[0];
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}

	/**
	 * Checks whether a given ScanServer can be removed. This method attempts to retrieve all jobs 
	 * that depend on the given ScanServer as a source. If any such jobs are found, 
	 * the method indicates that the ScanServer cannot be removed. The jobs that are blocking 
	 * the removal are also returned.
	 * @param scanServer The ScanServer to be checked for removal.
	 * @return An OperationCheckResponse instance indicating whether the ScanServer can be removed 
	 * and the blocking jobs if it cannot.
	 * @throws ScanServerServiceException If an error occurs during the operation.
	 */
	public OperationCheckResponse canRemove(ScanServer scanServer) throws ScanServerServiceException  {
		try {
			GetDependentJobsResponse response = this.jobService.getDependentJobs(
					GetDependentJobsRequest.create(scanServer, Job.FILTER_TYPE.SOURCES));
			// Removal is allowed only when no job uses this scan server as a source. The blocking
			// jobs are returned either way.
			return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}

	/**
	 * Removes the given ScanServer from the system. If an error occurs during the operation,
	 * the error is wrapped in a ScanServerServiceException and thrown.
	 * @param scanServer The ScanServer to be removed.
	 * @throws ScanServerServiceException If an error occurs during the removal operation.
	 */
	public void remove(ScanServer scanServer) throws ScanServerServiceException  {
		try {
			this.gr.remove(scanServer);
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}
	
	/**
	 * Retrieves a list of ScanServer instances based on the provided credential ID.
	 * @param credentialId The ID of the credential used to filter the ScanServer instances.
	 * @return A list of ScanServer instances associated with the provided credential ID.
	 * @throws ScanServerServiceException If an error occurs during the retrieval operation.
	 */
	public List<ScanServer> getScanServersByCredentialId(Long credentialId) throws ScanServerServiceException {
		try {
			return this.gr.getMultipleByAttribute(ScanServer.class, null, "credentialId", credentialId);
		} catch (Exception e) {
			throw new ScanServerServiceException(e);
		}
	}

	/**
	 * Tests the availability of an antivirus based on the provided TestAntivirusAvailableRequest. 
	 * If a scan server other than the default one is given, the method tries to register it for up to 20 minutes, 
	 * sleeping for 5 seconds between tries, and throws a ScanServerServiceException on timeout. An existing agent 
	 * session of the scan server is reused unless the credential has changed. If the request requires the correct 
	 * platform and the source platform does not match the target platform, a ScanServerServiceException is thrown. 
	 * Otherwise, the method attempts to test the antivirus program's availability on the target system. After testing, 
	 * the method attempts to unregister the scan server and close the agent session.
	 * @param request The TestAntivirusAvailableRequest containing the data needed to test the antivirus.
	 * @return A TestAntivirusAvailableResponse instance indicating the result of the antivirus test.
	 * @throws ScanServerServiceException If an error occurs during the testAntivirus operation, the scan server 
	 * could not be registered in time, or if the request requires the correct platform and the source platform 
	 * does not match the target platform.
	 */
	public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request)
			throws ScanServerServiceException {
		Long scanServerId = request.getScanServerId();
		CreateAgentRequest createAgentRequest = request.getCreateAgentRequest();
		String agentSessionUuid = null;
		boolean isRegisterScanServer = false;
		TestAntivirusAvailableResponse response = null;
		try {
			if (scanServerId != null && !isDefaultScanServer(scanServerId)) {
				// 1,200,000 ms is 20 minutes. With a 5-second pause between tries, that is about
				// 240 attempts before giving up.
				long timeout = System.currentTimeMillis() + 1200000L;
				// The server is registered as a test connection, so the load factor is not
				// enforced. False here only means the shared agent is being created or closed.
				while (!registerScanServer(scanServerId, true)) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						alerter.error(e);
					}
					if (System.currentTimeMillis() > timeout) {
						throw new ScanServerServiceException("services.scanserver.registering.timeout");
					}
				}
				isRegisterScanServer = true;
				RegisterScanServerObject scanServerObject = getRegisterScanServerObject(scanServerId);
				if (scanServerObject != null && scanServerObject.getAgentSessionUuid() != null) {
					agentSessionUuid = scanServerObject.getAgentSessionUuid();
				}
			}
			final boolean isCredentialChanged = isCredentialChanged(agentSessionUuid, createAgentRequest.getCredential(), null);
			// A reused session whose credential no longer matches the request is replaced by a new
			// session.
			if (agentSessionUuid == null || isCredentialChanged) {
				CreateAgentResponse createAgentResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);
				agentSessionUuid = createAgentResponse.getSessionUuid();
			}

			if (request.isNeedCorrectPlatform()) {
				// The platform check compares against the session's detected OS and is skipped
				// when no session context exists.
				AgentSessionContext agentSessionContext = getAgentSessionContext(agentSessionUuid);
				if (agentSessionContext != null && agentSessionContext.isWindows() != createAgentRequest.getIsSourceWindows().booleanValue()) {
					throw new ScanServerServiceException(ScanServerServiceConstants.REASON.INCORRECT_PLATFORM);
				}
			}
			response = scanServerHelperService.testAntivirusAvailable(agentSessionUuid);
			// A session created because the credential changed is not recorded. The registration
			// keeps its earlier session, and only a matching session is offered to other runs.
			if (isRegisterScanServer && !isCredentialChanged) {
				updateRegisterScanServerObject(scanServerId, response.getAgentSessionUuid(),
						RegisterScanServerObject.AGENT_STATE.COMPLETE);
			}
		} catch (Throwable t) {
			// Agent failures whose reason has a scan server counterpart are rethrown with that
			// reason and its description. All other failures are wrapped as they are.
			if (t instanceof RtsItemRecoveryServiceException) {
				repackAndThrowScanServerServiceException((RtsItemRecoveryServiceException)t);
			}
			throw new ScanServerServiceException(t);
		} finally {
			try {
				// Unregistering must come before closing. When the count drops to zero with a
				// session present, the state becomes UNINSTALL, and that is the state
				// canCloseAgent needs before it lets the agent be closed. While other runs still
				// hold the server, the state is left as it was and the shared agent stays open.
				unregisterScanServer(scanServerId, agentSessionUuid, isRegisterScanServer);
			} catch (Throwable t) {
				alerter.error(t);
			}
			try {
				closeAgentSession(agentSessionUuid, false, false, scanServerId);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
		return response;
	}

	/**
	 * Checks if the provided credential is different from the one used in the existing agent
	 * session identified by the given SessionUuid. If there is an active agent session and the
	 * provided credential has changed, the method returns true. If there is no active agent session
	 * or the provided credential is not changed, the method returns false.
	 * @param agentSessionUuid The SessionUuid identifying the existing agent session.
	 * @param currentCredential The CredentialDto to be checked against the existing agent session's credential.
	 * @param scanServerId The ID of the ScanServer whose credentials, if given, are checked instead of currentCredential.
	 * @return A boolean indicating whether the credential has changed (true) or not (false).
	 * @throws ScanServerServiceException If an error occurs during the validation process.
	 */
	public boolean isCredentialChanged(String agentSessionUuid, CredentialDto currentCredential, Long scanServerId) throws ScanServerServiceException {
		// When scanServerId is given, the passed credential is ignored and the credential stored
		// on the scan server is compared instead. Without a stored session context nothing is
		// compared and the result is false.
		synchronized (LOCK) {
			AgentSessionContext agentSessionContext = getAgentSessionContext(agentSessionUuid);
			if (agentSessionContext != null) {
				if (scanServerId != null) {
					ScanServer scanServer = getScanServer(scanServerId);
					currentCredential = buildCredentialDto(getCredential(scanServer.getCredentialId()), scanServer.getUsername(), scanServer.getPassword());
				}
				CredentialDto oldCredential = agentSessionContext.getCredential();
				boolean isChanged = isCredentialChanged(oldCredential, currentCredential);
				if (isChanged) {
					alerter.l7info("services.scanserver.credential.changed", oldCredential.getType(), oldCredential.getUsername(), currentCredential.getType(), currentCredential.getUsername());
				}
				return isChanged;
			}
			return false;
		}
	}

	/**
	 * Compares the type first. For private-key credentials the username and key decide; for all
	 * other types, the username and password. The old credential's type and compared fields must
	 * be non-null.
	 */
	private boolean isCredentialChanged(CredentialDto oldCredential, CredentialDto currentCredential) {
		if (!oldCredential.getType().equals(currentCredential.getType())) {
			return true;
		} else if (currentCredential.getType().equals(ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY)) {
			return !oldCredential.getUsername().equals(currentCredential.getUsername()) || !oldCredential.getPrivateKey().equals(currentCredential.getPrivateKey());
		} else {
			return !oldCredential.getUsername().equals(currentCredential.getUsername()) || !oldCredential.getPassword().equals(currentCredential.getPassword());
		}
	}

	private void repackAndThrowScanServerServiceException(RtsItemRecoveryServiceException t)
			throws ScanServerServiceException {
		ScanServerServiceConstants.REASON reason = null;
		String description = null;
		AgentServiceConstants.REASON agentReason = t.getCode();
		// A reason is carried over only when an enum constant of the same name exists among the
		// scan server reasons.
		if (agentReason != null && EnumUtils.isValidEnum(ScanServerServiceConstants.REASON.class, agentReason.name())) {
			reason = DtoHelperService.convertTo(ScanServerServiceConstants.REASON.class, agentReason);
			description = reason.getDescription();
		}
		// Without a description the original exception is wrapped unchanged, so its own message
		// stays visible.
		if (StringUtils.isEmpty(description)) {
			throw new ScanServerServiceException(t);
		}
		alerter.error(t);
		throw new ScanServerServiceException(description, reason);
	}

	private AgentSessionContext getAgentSessionContext(String agentSessionUuid) {
		return (AgentSessionContext) this.ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
				agentSessionUuid);
	}

	/**
	 * Tests the availability of an antivirus based on a list of TestAntivirusAvailableRequest instances. 
	 * For each request, it invokes the testAntivirus method and aggregates the results into a list of 
	 * TestAntivirusAvailableResponse instances.
	 *
	 * @param requests The list of TestAntivirusAvailableRequest instances containing the data needed to test the antivirus.
	 * @return A list of TestAntivirusAvailableResponse instances indicating the results of the antivirus tests.
	 * @throws ScanServerServiceException If an error occurs during the testAntivirus operation.
	 */
	public List<TestAntivirusAvailableResponse> testMalwareDetectionSettings(List<TestAntivirusAvailableRequest> requests)
			throws ScanServerServiceException {
		List<TestAntivirusAvailableResponse> responses = new ArrayList<>();
		try {
			// Requests run one after another. The first failure aborts the rest and drops the
			// responses already collected.
			for (TestAntivirusAvailableRequest request : requests) {
				responses.add(testAntivirusAvailable(request));
			}
			return responses;
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}
	
	/**
	 * Constructs a new TestAntivirusAvailableRequest instance.
	 * This method creates a CreateAgentRequest for the given source, savepoint, scan server, and connected IP address, 
	 * and then assigns this CreateAgentRequest to the new TestAntivirusAvailableRequest along with the provided scan server ID and need correct platform flag.
	 * @param sourceVid The Vid of the backup object.
	 * @param savepointVid The Vid of the savepoint associated with the backup object. If null, the most recent savepoint is used.
	 * @param scanServerId The ID of the scan server to use for the operation.
	 * @param connectedIpAddress The IP address to which the agent should be connected.
	 * @param needCorrectPlatform Whether the platform must be correctly identified.
	 * @return A new TestAntivirusAvailableRequest instance.
	 * @throws Exception If an error occurs during the creation of the request.
	 */
	public TestAntivirusAvailableRequest createTestAntivirusAvailableRequest(String sourceVid,
			String savepointVid, Long scanServerId, String connectedIpAddress, boolean needCorrectPlatform)
			throws Exception {
		try {
			TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest();
			CreateAgentRequest createAgentRequest = createAgentRequest(sourceVid, savepointVid, scanServerId,
					connectedIpAddress);
			request.setCreateAgentRequest(createAgentRequest).setScanServerId(scanServerId).setNeedCorrectPlatform(needCorrectPlatform);
			return request;
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}
	
	/**
	 * Constructs a new CreateAgentRequest instance.
	 * The method first retrieves the BackupObject associated with the provided Vid, 
	 * then it gets the Savepoint associated with the provided Vid or the most recent Savepoint for the BackupObject if the provided Vid is null.
	 * The operating system of the BackupObject is also determined. 
	 * Finally, the method builds and returns a new CreateAgentRequest configured with the provided information.
	 * @param sourceVid The Vid of the backup object.
	 * @param savepointVid The Vid of the savepoint associated with the backup object. If null, the most recent savepoint is used.
	 * @param scanServerId The ID of the scan server to use for the operation.
	 * @param connectedIpAddress The IP address to which the agent should be connected.
	 * @return A new CreateAgentRequest instance.
	 * @throws Exception If an error occurs during the creation of the request.
	 */
	public CreateAgentRequest createAgentRequest(String sourceVid, String savepointVid,
			Long scanServerId, String connectedIpAddress) throws Exception {
		try {
			BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
			Long savepointId = getSavepointId(backupObject, savepointVid);
			String backupObjectOS = getBackupObjectOs(savepointId);
			return buildCreateAgentRequest(backupObject,
					savepointVid, backupObjectOS, scanServerId, connectedIpAddress);
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}

	private Long getSavepointId(BackupObject backupObject, String savepointVid) throws Exception {
		Savepoint sp = savepointVid != null ? getSavepoint(savepointVid) : null;
		// Falls back to the last savepoint when no vid is given or the vid resolves to nothing.
		return sp == null ? getLastSavepoint(backupObject).getId() : sp.getId();
	}

	private CreateAgentRequest buildCreateAgentRequest(BackupObject backupObject,
			String savepointVid, String backupObjectOS, Long scanServerId, String connectedIpAddress)
			throws Exception {
		if (isDefaultScanServer(scanServerId)) {
			return buildCreateAgentRequestForDefaultScanServer(backupObject, savepointVid, backupObjectOS, connectedIpAddress);
		}
		Credential credentials = null;
		ScanServer scanServer = getScanServer(scanServerId);
		String username = scanServer.getUsername();
		String password = scanServer.getPassword();
		String host = scanServer.getHost();
		TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(host);
		Long credentialId = scanServer.getCredentialId();
		// A linked credential record, when present, replaces the username and password stored on
		// the scan server.
		if (credentialId != null) {
			credentials = getCredential(credentialId);
		}
		// No request is built when the scan server is the host the caller is connected to. Callers
		// then use the agent session they already hold.
		return host.equals(connectedIpAddress) ? null : new CreateAgentRequest()
				.setTransporterVid(this.getTransporterVid(null, physicalTransporterHost))
				.setCredential(this.buildCredentialDto(credentials, username, password))
				.setIpAddress(host)
				.setPort(null)
				.setUserSessionId(null)
				.setIsSourceWindows(backupObjectOS != null
								&& backupObjectOS.equalsIgnoreCase(CommonConstants.PLATFORM.WINDOWS.toString()))
				.setRunCleanupOnFailures(true).setCheckPrerequisites(true).setTryInstallAgentLinux(true);
	}
	
	private Credential getCredential(Long id) throws ScanServerServiceException {
		try {
			return this.gr.get(Credential.class, id);
		} catch (Exception e) {
			throw new ScanServerServiceException(e);
		}
	}

	/**
	 * Constructs a new CreateAgentRequest instance using default scan server configurations.
	 * The method first retrieves the TransporterHost associated with the provided BackupObject and Savepoint Vid.
	 * Then it gets the physical TransporterHost associated with the retrieved TransporterHost. 
	 * During this process, a CredentialDto is also created based on the Aws deployment info from the TransporterHost, if available. 
	 * Finally, the method builds and returns the CreateAgentRequest configured with the retrieved information.
	 * 
	 * @param backupObject The BackupObject associated with the Savepoint.
	 * @param savepointVid The Vid of an object that will be used to get the actual Savepoint.
	 * @param backupObjectOS The operating system of the BackupObject.
	 * @param connectedIpAddress The IP address to which the agent should be connected.
	 * @return A new CreateAgentRequest instance.
	 * @throws Exception If an error occurs during the creation of the request.
	 */
	private CreateAgentRequest buildCreateAgentRequestForDefaultScanServer(BackupObject backupObject, String savepointVid, String backupObjectOS, String connectedIpAddress) throws Exception {
		TransporterHost transporterHost = getTransporterHostByBackupObject(backupObject, savepointVid);
		TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(transporterHost.getHost());
		CredentialDto credentialDto = null;
		// Only AWS transporters with key material get a private-key credential. All others get a
		// password credential with no username or password.
		if (TransporterHost.TYPE.AWS.equals(transporterHost.getType())) {
			AwsDeploymentInfo awsDeploymentInfo = transporterHost.getAwsDeploymentInfo();
			if (awsDeploymentInfo.getKeyMaterial() != null) {
				credentialDto = new CredentialDto().setType(ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY)
						.setUsername(awsDeploymentInfo.getUserName())
						.setPrivateKey(awsDeploymentInfo.getKeyMaterial())
						.setPassword(null);
			}
		}
		String host = transporterHost.getHost();
		int port = getSShPort(transporterHost);
		return host.equals(connectedIpAddress) ? null : new CreateAgentRequest()
				.setTransporterVid(this.getTransporterVid(transporterHost, physicalTransporterHost))
				.setCredential(credentialDto != null ? credentialDto : this.buildCredentialDto(null, null, null))
				.setIpAddress(host)
				.setPort(port > 0 ? port : null)
				.setUserSessionId(null)
				.setIsSourceWindows(backupObjectOS != null
								&& backupObjectOS.equalsIgnoreCase(CommonConstants.PLATFORM.WINDOWS.toString()))
				.setCheckPrerequisites(false);
	}

	/**
	 * Only Linux transporters get an SSH port. Other hosts, unknown types and any lookup failure
	 * give -1.
	 */
	private int getSShPort(TransporterHost transporterHost) {
		int port = -1;
		if (transporterHost.isLinuxTransporter()) {
			try {
				switch (transporterHost.getType()) {
				case VMWARE:
					port = transporterHost.getVmwareDeploymentInfo().getSshPort();
					break;

				case AWS:
					port = transporterHost.getAwsDeploymentInfo().getSshPort();
					break;
				
				case NUTANIX:
					port = transporterHost.getNutanixDeploymentInfo().getSshPort();
					break;

				case PHYSICAL:
					port = getPhysicalTransporterSshPort(transporterHost);
					break;

				default:
					break;
				}
			} catch (Throwable t) {
				alerter.error(t);
			}
		}

		return port;
	}

	private int getPhysicalTransporterSshPort(TransporterHost transporterHost) {
		int port = -1;
		TransporterHost physicalTransporterHost = physicalTransporterHostService.getPhysicalTransporterByHost(transporterHost.getHost());
		if (physicalTransporterHost != null) {
			PhysicalDiscoveryItem di = getPhysicalDiscoveryItem(physicalTransporterHost);
			port = di.getSshPort();
		}

		return port;
	}

	/**
	 * A physical transporter on the same host is preferred over the given transporter. The result
	 * is null when neither exists.
	 */
	private String getTransporterVid(TransporterHost transporterHost, TransporterHost physicalTransporterHost) {
		return physicalTransporterHost == null
						? (transporterHost == null ? null : InventoryTypeService.toVid(transporterHost))
						: InventoryTypeService.toVid(physicalTransporterHost);
	}

	/**
	 * Retrieves the TransporterHost associated with the given BackupObject.
	 * The method first re-attaches the provided BackupObject to the session. 
	 * Then, it fetches the BackupRepository associated with the retrieved BackupObject.
	 * If the BackupRepository is a FederatedRepository, the associated actual BackupRepository is retrieved. 
	 * Finally, the method returns the TransporterHost of the actual BackupRepository.
	 * @param backupObject The BackupObject whose TransporterHost is being fetched.
	 * @param savepointVid The Vid of an object that will be used to get the actual BackupRepository.
	 * @return The TransporterHost associated with the provided BackupObject.
	 * @throws Exception If an error occurs during the operation.
	 */
	private TransporterHost getTransporterHostByBackupObject(BackupObject backupObject, String savepointVid) throws Exception {
		return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				// The object is reattached inside a read, so its repository can be loaded within
				// the session.
				BackupObject localBackupObject = gr.reattach(backupObject);
				BackupRepository br = localBackupObject.getRepository();
				// A federated repository is resolved to its actual repository for this object and
				// savepoint.
				if (br.isFederatedRepository()) {
					br = backupRepositoryService.getActualBackupRepository(localBackupObject, savepointVid);
				}
				return (T) br.getTransporterHost();
			}
		});
	}

	private PhysicalDiscoveryItem getPhysicalDiscoveryItem(TransporterHost th) {
		PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
		PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
		return gr.reattach(pm.getDiscoveryItem());
	}

	/**
	 * A credential record wins. Without one, a password credential is built from the given
	 * username and password, either of which may be null.
	 */
	private CredentialDto buildCredentialDto(Credential credentials, String username, String password) {
		CredentialDto credentialDto = new CredentialDto();
		if (credentials != null) {
			credentialDto.setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credentials.getType()))
					.setUsername(credentials.getUsername())
					.setPassword(credentials.getPassword())
					.setPrivateKey(credentials.getPrivateKey())
					.setPrivateKeyFileName(credentials.getPrivateKeyFileName())
					.setKeyPassword(credentials.getKeyPassword())
					.setDescription(credentials.getDescription());
		} else {
			credentialDto.setType(ApiConstants.CREDENTIAL_TYPE.PASSWORD)
					.setUsername(username)
					.setPassword(password);
		}
		return credentialDto;
	}

	/**
	 * Mounts the disks of the virtual machine described in the provided MountDisksRequestDto 
	 * and scans them for malware using the scan settings in the MalwareDetectionDto. 
	 * This method performs various operations including creating an agent and virtual machine session, 
	 * mounting disks, determining disks to be scanned, preparing a scan request, 
	 * and handling the scan response. Errors are logged and, if the malware detection is set to fail,
	 * the failed reason is set on the request.
	 * @param request The MountDisksRequestDto containing information necessary to mount disks of the virtual machine.
	 * @param operation The ItemRecoveryOperation to perform. 
	 */
	public void scanDisks(MountDisksRequestDto request, ItemRecoveryOperation operation)
			throws ScanServerManagementException {
		// Errors never leave this method. They are logged and, in FAIL mode, turned into a failed
		// reason that refers to no specific event.
		MalwareDetectionDto malwareDetectionDto = request.getMalwareDetectionDto();
		ExpandCloseContextRequest expandCloseContextRequest = new ExpandCloseContextRequest();
		ScanServerSessionContext scanServerSessionContext = new ScanServerSessionContext();
		try {
			diskMountRecoveryOperation.prepareData(request, scanServerSessionContext, expandCloseContextRequest, operation);
			scanServerSessionContext.getDiskMountSessionContext().setRecoveryInProgress(true);
			doScan(request, operation);
		} catch (Throwable t) {
			String message = ExceptionUtils.getRootCauseMessage(t);
			alerter.error(message);
			if (malwareDetectionDto.getScanMalwareDetection() == ApiConstants.SCAN_MALWARE_DETECTION.FAIL) {
				setMalwareDetectionFailedReason(request, null);
			}
		}
	}

	private void doScan(MountDisksRequestDto request, ItemRecoveryOperation operation) throws ScanServerManagementException {
		MalwareDetectionDto malwareDetectionDto = request.getMalwareDetectionDto();
		String agentSession = request.getAgentSession();
		String diskMountSession = null;
		String[] selectedDisks = request.getSelectedDisks();
		// Only the first source object is scanned.
		SourceObjectDto sourceObjectDto = malwareDetectionDto.getSourceObjectDtos().get(0);
		// needRemove stays false when the request's own agent session is used, so that session is
		// not closed here.
		boolean needRemove = false;
		Long scanServerId = malwareDetectionDto.getScanServerId();
		JobOptions.SCAN_TYPE scanType = DtoHelperService.convertTo(JobOptions.SCAN_TYPE.class,
				malwareDetectionDto.getScanType());
		StopListener stopListener = createStopListener(operation);
		try {
			String sourceVid = sourceObjectDto.getSourceVid();
			String savepointVid = sourceObjectDto.getSavepointVid();
			BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
			String backupName = backupObject.getName();

			alerter.alarmWarning(EventConstants.SOURCE.JOB,
					new EventMal00(null, backupName));

			CreateAgentRequest createAgentRequest = createAgentRequest(sourceVid, savepointVid, scanServerId,
					malwareDetectionDto.getConnectedIpAddress());
			// A null request means the scan runs on the host the caller is connected to, through
			// the request's agent session.
			if (createAgentRequest != null) {
				try {
					CreateAgentResponse createAgentResponse = rtsItemRecoveryService
							.createAgentSession(createAgentRequest);
					agentSession = createAgentResponse.getSessionUuid();
					needRemove = true;
				} catch (Throwable t) {
					Event eventError351 = generateEventError351(null,
							EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, scanServerId, backupName);
					setMalwareDetectionFailedReason(request, eventError351);
					return;
				}
			}
			// Stop checks return early. The finally block still closes the sessions that were
			// opened.
			if (stopListener.isStopped()) {
				return;
			}
			OpenSessionResultDto createDiskMountSessionResponse = createDiskMountSession(backupObject, savepointVid,
					sourceVid, backupObject.getHvType());

			diskMountSession = createDiskMountSessionResponse.getSessionUuid();
			ScanServerDiskMountResponse mountDisksResponse = mountDisks(agentSession, diskMountSession,
					selectedDisks);
			
			if (stopListener.isStopped()) {
				return;
			}

			if (mountDisksResponse.getDiskMountResponse().isFailed()) {
				Event eventError351 = generateEventError351(null,
						EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
				setMalwareDetectionFailedReason(request, eventError351);
				return;
			}

			Map<String, String> disksToScan = getDisksToScan(agentSession, diskMountSession, mountDisksResponse, scanType);
			
			// The || short-circuits, so isEmpty is not called on the null returned when a quick
			// scan finds no OS disk. An empty map means nothing usable was mounted.
			boolean osDiskNotSelectForQuickScan = scanType.equals(JobOptions.SCAN_TYPE.QUICK) && disksToScan == null;
			if (osDiskNotSelectForQuickScan || disksToScan.isEmpty()) {
				Event eventError351 = generateEventError351(null,
						osDiskNotSelectForQuickScan ? EventError351.FAILED_REASON.OS_DISK_NOT_SELECTED : EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
				setMalwareDetectionFailedReason(request, eventError351);
				return;
			}

			// One request is built per disk, so each disk gets its own response.
			List<ScanDisksRequest> requests = new ArrayList<>();
			for (Map.Entry<String, String> disk : disksToScan.entrySet()) {
				requests.add(new ScanDisksRequest()
						.setAgentSession(agentSession)
						.setScanType(scanType)
						.setScanTimeout(malwareDetectionDto.getScanTimeout()).setDisks(new HashMap<String, String>() {
							{
								put(disk.getKey(), disk.getValue());
							}
						}).setBackupName(backupObject.getName()).setJobObjectVid(null)
						.setStopListener(stopListener));
			}

			List<ScanDiskResponse> responses = scanDisks(requests);
			if (stopListener.isStopped()) {
				return;
			}
			// Getting no responses at all counts as a failed detection.
			if (responses.isEmpty()) {
				setMalwareDetectionFailedReason(request, null);
			}
			ArrayList<String> diskUuidToRemove = new ArrayList<>();
			handleResponse(responses, request, malwareDetectionDto, diskUuidToRemove, diskMountSession);
			// Disks on which FAIL mode found a problem are dropped from the disks to mount. If
			// none remain, detection fails.
			if (!diskUuidToRemove.isEmpty()) {
				request.setSelectedDisks(this.getDisksToMount(selectedDisks, diskUuidToRemove));
			}
			// here check if we have disks to mount
			if (request.getSelectedDisks().length == 0) {
				setMalwareDetectionFailedReason(request, null);
			}
		} catch (Throwable t) {
			throw new ScanServerManagementException(t);
		} finally {
			try {
				closeDiskMountSession(diskMountSession, true, false);
			} catch (Throwable t) {
				alerter.error(t);
			}
			if (needRemove) {
				try {
					closeAgentSession(agentSession, true, false, scanServerId);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		}
	}
	
	/**
	 * Raises the alarm and returns the stored event, so its vid can go into the failed reason.
	 */
	public Event generateEventError351(Job job, EventError351.FAILED_REASON failedReason, Long scanServerId, String backupName) {
		return alerter.alarmError(EventConstants.SOURCE.JOB,
				new EventError351(job, failedReason, getScanServerNameById(scanServerId), backupName));
	}

	/**
	 * Keeps the selected disks not listed for removal. For example, {a, b, c} minus {b} gives {a,
	 * c}. With a single selected disk the result is always empty; this is called only after some
	 * disk was listed for removal.
	 */
	private String[] getDisksToMount(String[] selectedDisks, ArrayList<String> diskUuidToRemove) {
		List<String> disksToMount = new ArrayList<>();
		if (selectedDisks.length > 1) {
			for (String diskUuid : selectedDisks) {
				if (!diskUuidToRemove.contains(diskUuid)) {
					disksToMount.add(diskUuid);
				}
			}
		}
		return disksToMount.toArray(new String[0]);
	}

	private void setMalwareDetectionFailedReason(MountDisksRequestDto request, Event event) {
		String vid = null;
		try {
			// Without an event, a placeholder with id 0 still gives the message a vid. If building
			// the vid fails, the message carries null.
			if (event == null) {
				event = new Event();
				event.setId(0L);
			}
			vid = InventoryTypeService.toVid(event);
		} catch (Throwable t) {
			alerter.error(t);
		}
		request.setMalwareDetectionFailedReason(
				Lang.get("services.scanserver.uor.malware.detection.process.failed", vid));
	}

	/**
	 * Initiates the antivirus scan on multiple disks using the specified list of ScanDisksRequests.
	 * This method delegates the scanning task to the underlying scan recovery operation and returns the list of ScanDiskResponses corresponding to the scanned disks.
	 * @param requests The list of ScanDisksRequests representing the disks to be scanned.
	 * @return A list of ScanDiskResponses representing the results of the scanned disks.
	 * @throws ScanServerServiceException If an error occurs during the scanning process or any related operations.
	 */
	public List<ScanDiskResponse> scanDisks(List<ScanDisksRequest> requests) throws ScanServerServiceException {
		try {
			return diskScanRecoveryOperation.run(requests);
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}

	/**
	 * Creates a disk mount session for a backup object.
	 * This method resolves the savepoint to use, creates a disk mount session for the source
	 * identified by the source Vid, and returns the session UUID and operation ID of the new session.
	 * Only backup and VM sources are supported.
	 * @param backupObject The backup object for which the disk mount session is to be created.
	 * @param savepointVid The Vid of the savepoint to mount. If null, the most recent savepoint is used.
	 * @param sourceVid The Vid of the source object to mount.
	 * @param hvType The type of the hypervisor to use, as represented by the HvType enumeration.
	 * @return An OpenSessionResultDto that includes the session UUID and the operation ID.
	 * @throws Exception If an error occurs during the operation.
	 */
	public OpenSessionResultDto createDiskMountSession(BackupObject backupObject, String savepointVid, String sourceVid,
			CommonConstants.HvType hvType) throws Exception {
		// Only backup and VM vids are mounted, synchronously. Any other source throws
		// FeatureNotSupportedException.
		Long savepointId = getSavepointId(backupObject, savepointVid);
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
		if (InventoryTypeService.isBackup(sourceVid) || InventoryTypeService.isVm(sourceVid)) {
			VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
					.setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
					.setType(ResourceConstants.TYPE.valueOf(typeInfo.getTypeName()))
					.setId(InventoryTypeService.getIdFromVid(sourceVid))
					.setSpId(savepointId)
					.setAsync(false);
			OpenResponse response =  rtsItemRecoveryService.createDiskMountSession(virtualMountRequest);
			return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
		}
		throw new FeatureNotSupportedException("unsupported source type " + sourceVid);
	}

	private Savepoint getSavepoint(String savepointVid) throws Exception {
		return (Savepoint) InventoryUtils.get(gr, savepointVid);
	}
	
	private Savepoint getLastSavepoint(BackupObject backupObject) throws Exception {
		return (Savepoint) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				BackupObject localBackupObject = gr.reattach(backupObject);
				return (T) localBackupObject.getLastSavepoint();
			}
		});
	}

	/**
	 * Reads the operation's stop flag on each call, so a stop requested during the scan is seen at
	 * the next check.
	 */
	private StopListener createStopListener(ItemRecoveryOperation operation) {
		return new DefaultStopListener() {
			@Override
			public boolean isStopped() {
				return operation.getRequest().isStop();
			}
		};
	}

	
	/**
	 * When every disk passed, a success event is raised per response. Otherwise each failed
	 * response is handled by kind. A timeout, or a response with no antivirus name, fails the
	 * detection and stops handling the remaining responses.
	 */
	private void handleResponse(List<ScanDiskResponse> responses, MountDisksRequestDto mountDiskRequest,
			MalwareDetectionDto dto, ArrayList<String> diskUuidToRemove, String diskMountSession) {
		if (isAllDiskScanSuccess(responses)) {
			responses.forEach(response -> alerter.alarmWarning(EventConstants.SOURCE.JOB,
					new EventMal01(null, response.getBackupName())));
		} else {
			Long scanServerId = dto.getScanServerId();
			for (ScanDiskResponse response : responses) {
				if (response.isFailed()) {
					String backupName = response.getBackupName();
					String avName = response.getAvName();
					// An antivirus name together with no timeout means the antivirus ran and
					// reported a result.
					if (avName != null && !response.isTimeout()) {
						boolean isMalwareDetected = isMalwareDetected(response.getType());
						ScanDiskResponse.ScanLog scanLog = createScanLog(scanServerId, response, isMalwareDetected);
						String reason = response.getReason();
						Optional<String> firstDisk = response.getDisks().values().stream().findFirst();
						String diskName = null;
						if (firstDisk.isPresent()) {
							diskName = firstDisk.get();
						}
						if (dto.getScanMalwareDetection() == ApiConstants.SCAN_MALWARE_DETECTION.FAIL) {
							if (isMalwareDetected) {
								alerter.alarmError(EventConstants.SOURCE.JOB,
										new EventError349(null, backupName, reason, diskName, scanLog));
							} else {
								alerter.alarmError(EventConstants.SOURCE.JOB,
										new EventError367(null, backupName, reason, diskName, scanLog));
							}
							// In FAIL mode the disk is also listed for removal from the mount. Its
							// uuid is resolved from the disk name through the mount session's
							// resolver, and each uuid is listed once.
							if (diskName != null) {
								DiskMountSessionContext context = (DiskMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
										diskMountSession);
								FilesystemObjectNameResolver resolver = context.getResolver();
								String diskUuid = resolver.diskFromName(diskName);
								if (diskUuid != null && !diskUuidToRemove.contains(diskUuid)) {
									diskUuidToRemove.add(diskUuid);
								}
							}
						} else {
							// Outside FAIL mode an event is raised only for infected, warning and
							// error results; nothing is removed from the mount.
							AbstractEvent event = null;
							switch (response.getType()) {
							case INFECTED:
								event = new DiskAntivirusScanFailedInfectedEvent(backupName, reason, diskName);
								break;
							case WARNING:
								event = new DiskAntivirusScanFailedWarningEvent(backupName, reason, diskName);
								break;
							case ERROR:
								event = new DiskAntivirusScanFailedErrorEvent(backupName, reason, diskName);
								break;
							default:
								break;
							}

							if (event != null) {
								alerter.eventError(EventConstants.SOURCE.JOB, event);
							}
						}
					} else {
						AbstractEvent event = response.isTimeout() ? new EventError350(null, backupName, dto.getScanTimeout()) :
								new EventError351(null, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, getScanServerNameById(dto.getScanServerId()), backupName);
						Event eventError = alerter.alarmError(EventConstants.SOURCE.JOB, event);
						setMalwareDetectionFailedReason(mountDiskRequest, eventError);
						return;
					}
				}
			}
		}
	}

	private boolean isMalwareDetected(ScanDiskResponse.SCAN_RESULT_TYPE type) {
		return type != null && type.equals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED);
	}

	private boolean isAllDiskScanSuccess(List<ScanDiskResponse> responses) {
		return responses.stream().noneMatch(RecoveryResponse::isFailed);
	}

	private String getDiskNameByMountPath(FilesystemObjectNameResolver resolver, String mountPath) {
		return mountPath == null ? null : resolver.diskToPath(mountPath);
	}

	/**
	 * Null when the source VM is not detected or its OS type is unknown. In that case the source
	 * is not treated as Windows.
	 */
	private String getBackupObjectOs(Long savepointId) throws Exception {
		VirtualMachine virtualMachine = rtsItemRecoveryService.detectSourceVm(savepointId);
		return virtualMachine != null && virtualMachine.getOsType() != null ? virtualMachine.getOsType().toString()
				: null;
	}

	/**
	 * Maps infected file paths from the log to the names of their disks. A path such as
	 * "E:\dir\x.exe" gives the drive letter E. Otherwise the first mount key contained in the path
	 * is used. Each disk name appears once.
	 */
	public Set<String> getInfectedDisksName(Map<String, String> disksToScan, String scanLog, String avName) {
		Set<String> disksName = new HashSet<>();
		Set<String> infectedFiles = getInfectedFiles(scanLog, avName);
		Pattern patternGetDriverLetter = Pattern.compile(PATTERN_GET_DRIVER_LETTER_FROM_INFECTED_FILES);
		for (String infectedFile : infectedFiles) {
			Matcher matcherGetMountPath = patternGetDriverLetter.matcher(infectedFile);
			String driverLetter;
			if (matcherGetMountPath.find()) {
				driverLetter = matcherGetMountPath.group(1).trim();
			} else {
				driverLetter = disksToScan.keySet().stream().filter(infectedFile::contains).findFirst()
						.orElse(null);
			}
			if (driverLetter != null) {
				disksName.add(resolveDiskName(disksToScan, driverLetter));
			}
		}
		return disksName;
	}

	/**
	 * The mount is synchronous, skips notifications and the usual response handling, and asks for
	 * a check that all partitions are mounted.
	 */
	public ScanServerDiskMountResponse mountDisks(String agentSession, String diskMountSession,
			String[] selectedDisks) throws RtsItemRecoveryException {
		MountDisksRequestDto mountDisksRequest = new MountDisksRequestDto()
				.setAgentSession(agentSession)
				.setDiskMountSession(diskMountSession)
				.setSelectedDisks(selectedDisks)
				.setAsync(false)
				.setSkipNotify(true)
				.setSkipHandleResponse(true)
				.setCheckAllPartitionsMounted(true);
		return rtsItemRecoveryService.mountDisks(mountDisksRequest);
	}

	/**
	 * For detected malware the log is reduced to the infected files, with disk-name paths. When
	 * none can be parsed, the truncated raw log and the log location are given instead. Any error
	 * is logged and a scan log is still returned.
	 */
	public ScanDiskResponse.ScanLog createScanLog(Long scanServerId, ScanDiskResponse response, boolean isMalwareDetected) {
		String avName = response.getAvName();
		String log = response.getScanLog();
		ScanDiskResponse.ScanLog scanLog = new ScanDiskResponse.ScanLog()
				.setScanServerName(getScanServerNameById(scanServerId))
				.setAntivirusName(avName);
		try {
			if (isMalwareDetected) {
				List<String> infectedFiles = new ArrayList<>();
				try {
					infectedFiles.addAll(getInfectedFiles(log, avName));
				} catch (Throwable t) {
					alerter.error(t);
				}
				if (infectedFiles.isEmpty()) {
					scanLog.setDetail(truncateScanLog(log));
					scanLog.setScanLogPath(getScanServerLogLocation());
					alerter.l7info("services.scanserver.can.not.detect.infected.files");
				} else {
					infectedFiles = infectedFiles.stream()
							.map(infectedFile -> convertOsMountedPathToDiskNamePath(infectedFile, response.getDisks()))
							.collect(Collectors.toList());
				}
				scanLog.setInfectedFiles(infectedFiles);
			} else {
				scanLog.setDetail(truncateScanLog(log));
				scanLog.setScanLogPath(getScanServerLogLocation());
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		return scanLog;
	}

	/**
	 * For example, "E:\dir\x.exe" with E mapped to "Disk 2" gives "Disk 2\dir\x.exe", and
	 * "/mnt/v1/etc/x" with key "/mnt/v1" mapped to "Disk 1" gives "Disk 1/etc/x". Paths that can't
	 * be resolved are returned unchanged.
	 */
	private String convertOsMountedPathToDiskNamePath(String infectedFile, Map<String, String> disksToScan) {
		Pattern patternGetDriverLetter = Pattern.compile(PATTERN_GET_DRIVER_LETTER_FROM_INFECTED_FILES);
		Matcher matcherGetMountPath = patternGetDriverLetter.matcher(infectedFile);
		if (matcherGetMountPath.find()) {
			String driverLetter = matcherGetMountPath.group(1).trim();
			// Group 3 is all text after the first letter-colon pair, trimmed.
			String pathExcludeDriverLetter = matcherGetMountPath.group(3).trim();
			String diskName = resolveDiskName(disksToScan, driverLetter);
			if (diskName != null) {
				return diskName + pathExcludeDriverLetter;
			}
		} else {
			String disk = disksToScan.keySet().stream().filter(infectedFile::contains).findFirst().orElse(null);
			if (disk != null) {
				String diskName = resolveDiskName(disksToScan, disk);
				if (diskName != null) {
					// split treats the mount key as a regular expression, and only the text after
					// its last occurrence is kept.
					String[] parts = infectedFile.split(disk);
					int length = parts.length;
					if (length > 0) {
						return diskName + parts[length - 1];
					}
				}
			}
		}
		return infectedFile;
	}
	
	private String resolveDiskName(Map<String, String> disksToScan, String disk) {
		return disk != null ? disksToScan.get(disk) : null;
	}
	
	/**
	 * The location is per tenant under the branded application directory. It follows the OS of
	 * this server, not the OS of the scan server.
	 */
	private String getScanServerLogLocation() {
		String tid = MultitenancyInfoService.getTenantIdentifier();
		String applicationName = BrandingResolver.getApplicationName();
		return OsUtils.isWindows() ? this.getScanServerLogLocationForWindows(tid, applicationName) :
			this.getScanServerLogLocationForLinux(tid);
	}
	
	private String getScanServerLogLocationForWindows(String tid, String applicationName) {
		return new StringBuilder().append(MessageFormat.format("C:\\Program Files\\{0}", applicationName))
				.append("\\logs\\")
				.append(tid).append("\\")
				.append(SCAN_SERVER_LOG_NAME)
				.toString();
	}
	
	private String getScanServerLogLocationForLinux(String tid) {
		return new StringBuilder().append("/opt/acmesoft/director/logs/")
				.append(tid).append("/")
				.append(SCAN_SERVER_LOG_NAME)
				.toString();
	}

	/**
	 * Keeps at most 65,535 characters. A null or empty log becomes the localized default text.
	 */
	private String truncateScanLog(String scanLog) {
		if (scanLog == null || scanLog.isEmpty()) {
			return Lang.get("services.scanserver.scan.disks.default.log");
		}
		if (scanLog.length() > MAXIMUM_SCAN_LOG_LENGTH) {
			scanLog = scanLog.substring(0, MAXIMUM_SCAN_LOG_LENGTH);
		}
		return scanLog;
	}

	
	/**
	 * Returns "Default" for the default server. Returns null when the lookup fails; the failure is
	 * only logged.
	 */
	public String getScanServerNameById(Long scanServerId) {
		if (isDefaultScanServer(scanServerId)) {
			return "Default";
		}
		String scanServerName = null;
		try {
			ScanServer scanServer = getScanServer(scanServerId);
			scanServerName = scanServer.getName();
		} catch (ScanServerServiceException e) {
			alerter.error(e);
		}
		return scanServerName;
	}

	/**
	 * A null log gives an empty set. The parser is chosen by the antivirus type derived from
	 * avName, and the log is split on LF or CRLF.
	 */
	public Set<String> getInfectedFiles(String scanLog, String avName) {
		Set<String> infectedFiles = new HashSet<>();
		if (scanLog == null) {
			return infectedFiles;
		}
		return integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
				.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
				.getInfectedFiles(scanLog.split("\\r?\\n"));
	}
	

	public Map<String, String> getDisksToScan(String agentSessionUuid, String diskMountSession, ScanServerDiskMountResponse response,
			JobOptions.SCAN_TYPE scanType) throws AgentServiceException {
		// A missing mount response gives an empty map, which the caller reports as a failed mount.
		if (response == null) {
			return new HashMap<>();
		}
		AgentSessionContext agentSessionContext = getAgentSessionContext(agentSessionUuid);
		DiskMountSessionContext context = (DiskMountSessionContext) ephemeralDataService.get(
				"ITEM_RECOVERY_SERVICE", diskMountSession);
		FilesystemObjectNameResolver resolver = context.getResolver();
		HostInfo hostInfo = agentSessionContext.getHostInfo();
		// Windows disks come from the mount script log; Linux disks come from the mounted volume
		// list.
		return agentSessionContext.isWindows() ? getDiskScanForWindows(hostInfo,
				response.getExecuteScriptResponse().getProtocol(), scanType,
				resolver) : getDiskScanForLinux(hostInfo,
						response.getDiskMountResponse().getVolumes(), scanType, resolver);
	}

	/**
	 * Keys are drive letters and values are disk names. Non-deep scans keep only the first drive
	 * on which cd "E:\Program Files" (for drive E) succeeds, and return null when no drive passes.
	 * Deep scans, or an empty mount, return every mounted drive.
	 */
	private Map<String, String> getDiskScanForWindows(HostInfo hostInfo, String mountLog, JobOptions.SCAN_TYPE scanType,
			FilesystemObjectNameResolver resolver) throws AgentServiceException {
		Map<String, String> mountedDisks = getMountedDisksInformation(mountLog, resolver);
		if (!mountedDisks.keySet().isEmpty() && !scanType.equals(JobOptions.SCAN_TYPE.DEEP)) {
			for (Map.Entry<String, String> entry : mountedDisks.entrySet()) {
				StringBuilder command = new StringBuilder();
				command.append(" cd \"");
				command.append(entry.getKey());
				command.append(":\\");
				command.append(PROGRAM_FILES);
				command.append("\"");
				if (isOsSystem(hostInfo, command.toString(), true)) {
					return new HashMap<String, String>() {
						{
							put(entry.getKey(), entry.getValue());
						}
					};
				}
			}
			return null;
		}
		return mountedDisks;
	}

	/**
	 * Same as for Windows, keyed by volume. The OS probe accepts a "Program Files" or "root"
	 * directory under the volume. The base directory depends on whether the host info has both a
	 * username and a password.
	 */
	private Map<String, String> getDiskScanForLinux(HostInfo hostInfo, List<String> volumes, JobOptions.SCAN_TYPE scanType,
			FilesystemObjectNameResolver resolver) throws AgentServiceException {
		if (!volumes.isEmpty() && !scanType.equals(JobOptions.SCAN_TYPE.DEEP)) {
			String prefix = (hostInfo.getUsername() != null && hostInfo.getPassword() != null) ? "/opt/acmesoft/agent"
					: "/opt/acmesoft/transporter";
			for (String volume : volumes) {
				StringBuilder command = new StringBuilder();
				command.append(" cd \"");
				command.append(prefix);
				command.append("/");
				command.append(volume);
				command.append("/");
				command.append(PROGRAM_FILES);
				command.append("\"");
				command.append(" || ");
				command.append(" cd \"");
				command.append(prefix);
				command.append("/");
				command.append(volume);
				command.append("/");
				command.append(DRIVE_ROOT_PATH_LINUX);
				command.append("\"");
				if (isOsSystem(hostInfo, command.toString(), false)) {
					return new HashMap<String, String>() {
						{
							put(volume, getDiskNameByMountPath(resolver, volume));
						}
					};
				}
			}
			return null;
		}
		// Deep scans and an empty volume list return every volume.
		Map<String, String> map = new HashMap<>();
		for (String volume : volumes) {
			map.put(volume, getDiskNameByMountPath(resolver, volume));
		}
		return map;
	}

	/**
	 * True only when the command returned a response that reports OK. Output is collected in
	 * memory and not read.
	 */
	private boolean isOsSystem(HostInfo hostInfo, String command, boolean isWindows) throws AgentServiceException {
		AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
		AgentExecuteCommandRequest request = new AgentExecuteCommandRequest().setHostInfo(hostInfo)
				.setScriptPath(command).setOutputStream(new ByteArrayOutputStream()).setStopListener(null)
				.setTimeout(null);
		ExecuteCommandResponse executeCommandResponse = agentService.runCommand(request);
		return executeCommandResponse != null && executeCommandResponse.isOk();
	}

	/**
	 * Each "Starting processing volume V1" line is paired with the line right after it. That line
	 * gives the drive letter, either already present or newly assigned. For example, "Assigning
	 * new DriveLetter F" maps F to the disk name of V1. A volume line with no letter on the next
	 * line, or on the last line, is skipped, and a repeated letter overwrites the earlier one.
	 */
	private Map<String, String> getMountedDisksInformation(String mountLog, FilesystemObjectNameResolver resolver) {
		Map<String, String> disks = new HashMap<>();
		List<String> logs = Arrays.asList(mountLog.split("\r\n|\n"));
		Pattern patternGetMountPath = Pattern.compile(PATTERN_GET_MOUNT_PATH);
		Pattern patternGetDriverLetter1 = Pattern.compile(PATTERN_GET_DRIVER_LETTER1);
		Pattern patternGetDriverLetter2 = Pattern.compile(PATTERN_GET_DRIVER_LETTER2);
		int size = logs.size();
		for (int i = 0; i < size; i++) {
			String log = logs.get(i);
			if (!StringUtils.isEmpty(log)) {
				Matcher matcherGetMountPath = patternGetMountPath.matcher(log);
				if (matcherGetMountPath.find()) {
					String mountPath = matcherGetMountPath.group(2).trim();
					String driverLetter = null;
					if (i < size - 1) {
						Matcher matcherGetDriverLetter = patternGetDriverLetter1.matcher(logs.get(i + 1));
						if (matcherGetDriverLetter.find()) {
							driverLetter = matcherGetDriverLetter.group(2).trim();
						}
						if (driverLetter == null) {
							matcherGetDriverLetter = patternGetDriverLetter2.matcher(logs.get(i + 1));
							if (matcherGetDriverLetter.find()) {
								driverLetter = matcherGetDriverLetter.group(2).trim();
							}
						}
					}
					if (driverLetter != null) {
						disks.put(driverLetter, getDiskNameByMountPath(resolver, mountPath));
					}
				}
			}
		}
		return disks;
	}

	/**
	 * Each close is tried on its own. Failures are logged and the remaining sessions are still
	 * closed.
	 */
	public void cleanup(List<String> diskMountSessionUuids, List<String> agentSessionUuids, Long scanServerId) {
		for (String sessionUuid : diskMountSessionUuids) {
			try {
				this.closeDiskMountSession(sessionUuid, true, false);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}

		for (String agentSessionUuid : agentSessionUuids) {
			try {
				this.closeAgentSession(agentSessionUuid, true, false, scanServerId);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * Closes an agent session using the provided session UUID, unless the default scan server is used
	 * or the agent may not be closed yet.
	 * It also provides options for forcing closure and for executing the close operation asynchronously.
	 * When the agent may be closed, the registration state of the corresponding scan server is reset afterwards.
	 * @param sessionUuid The UUID of the agent session to be closed.
	 * @param force A boolean indicating whether the session should be forcibly closed.
	 * @param isAsync A boolean indicating whether the close operation should be performed asynchronously.
	 * @param scanServerId The ID of the scan server associated with the agent session.
	 * @throws ScanServerServiceException If an error occurs during the close operation.
	 */
	private void closeAgentSession(String sessionUuid, boolean force, boolean isAsync, Long scanServerId) throws ScanServerServiceException {
		// The default server's agent is never closed here.
		if (isDefaultScanServer(scanServerId)) {
			return;
		}
		boolean canCloseAgent = canCloseAgent(scanServerId, sessionUuid);
		try {
			if (canCloseAgent) {
				CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(isAsync);
				rtsItemRecoveryService.closeAgentSession(request);
			}
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		} finally {
			// The registration is reset even when the close call throws. Otherwise the server
			// would stay in UNINSTALL, and every later registerScanServer would return false.
			if (canCloseAgent) {
				updateRegisterScanServerObject(scanServerId, null, RegisterScanServerObject.AGENT_STATE.NONE);
			}
		}
	}

	/**
	 * Decides whether an agent session may be closed. With no scan server id there is no
	 * registration to respect, so closing is allowed. With no session there is nothing to close.
	 * Otherwise closing is allowed only when the server has no entry, has no state, or is in the
	 * UNINSTALL state set by the last unregister.
	 */
	private boolean canCloseAgent(Long scanServerId, String sessionUuid) {
		synchronized (LOCK) {
			if (scanServerId == null) {
				return true;
			}
			if (sessionUuid == null) {
				return false;
			}
			RegisterScanServerObject scanServerObject = getRegisterScanServerObject(scanServerId);
			return scanServerObject == null || scanServerObject.getAgentState() == null ||
					scanServerObject.getAgentState().equals(RegisterScanServerObject.AGENT_STATE.UNINSTALL);
		}
	}

	/**
	 * Closes a disk mount session based on the provided session UUID. It also provides options
	 * for forcing closure and for executing the close operation asynchronously. If an error
	 * occurs during the close operation, a ScanServerServiceException is thrown.
	 *
	 * @param sessionUuid The UUID of the disk mount session to be closed.
	 * @param force A boolean indicating whether the session should be forcibly closed.
	 * @param isAsync A boolean indicating whether the close operation should be performed asynchronously.
	 *
	 * @throws ScanServerServiceException If an error occurs during the close operation.
	 */
	private void closeDiskMountSession(String sessionUuid, boolean force, boolean isAsync) throws ScanServerServiceException {
		try {
			CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(isAsync);
			rtsItemRecoveryService.closeDiskMountSession(request);
		} catch (Throwable t) {
			throw new ScanServerServiceException(t);
		}
	}

}
