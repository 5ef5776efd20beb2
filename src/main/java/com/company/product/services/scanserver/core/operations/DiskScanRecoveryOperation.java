/*
 * Runs antivirus scans of backup disks in parallel through agents and gathers one result per
 * request. run queues one task per request, and each task calls doScan. doScan checks the
 * antivirus on the agent session, builds the scan command through the matching integration, runs
 * it, and turns the exit code and scan log into a ScanDiskResponse via handleResponse and
 * handleExitCode. run then polls a shared CopyOnWriteArrayList until every response is in, all
 * jobs are stopped or the deadline passes, and on timeout it adds failed placeholders for the
 * missing requests. A static LOCK keeps the multi-line log writes of concurrent scans from mixing.
 */
package com.company.product.services.scanserver.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.core.ScanServerHelperService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.AntivirusExitCodeInfo;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static lombok.AccessLevel.PRIVATE;

@Component
@FieldDefaults(level = PRIVATE)
public class DiskScanRecoveryOperation {

	@Autowired
	@Qualifier("AlerterScanServer")
	Alerter alerterScanServer;

	@Autowired
	@Qualifier("AlerterJobs")
	Alerter alerter;

	@Autowired
	@Qualifier("WindowsAgentService")
	AgentService windowsAgentService;

	@Autowired
	@Qualifier("LinuxAgentService")
	AgentService linuxAgentService;

	@Autowired
	TaskExecutorService taskExecutorService;

	@Autowired
	EphemeralDataService ephemeralDataService;

	@Autowired
	ScanServerHelperService scanServerHelperService;

	@Autowired
	IntegrationLocatorService integrationLocatorService;

	/**
	 * Compared case-sensitively with the type string of exit-code entries in handleExitCode, so
	 * the casing must match.
	 */
	private static final String ANTIVIRUS_INFECTED_TYPE = "Infected";

	private static final String ANTIVIRUS_ERROR_TYPE = "Error";

	/**
	 * Extra grace period of 180000 ms, or three minutes, that waitingAllResponsesReturned allows
	 * for late responses.
	 */
	private static final Integer MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED = 180000;

	/**
	 * Exit codes that handleExitCode resolves from the scan log rather than by value alone: 2 for
	 * Windows Defender and 0 for Sophos Endpoint.
	 */
	private static final Integer INFECTED_EXIT_CODE = 2;

	private static final Integer SUCCESS_EXIT_CODE = 0;

	/**
	 * Marker text in a Windows Defender log line; hasDiskScanFailedForWindowsDefender expects one
	 * such line per scanned disk.
	 */
	private static final String WINDOWS_DEFENDER_SUCCESS_SCAN_LOG_RETURN = "found no threats";

	/**
	 * Shared by all instances and threads. It guards the two-line log entries in doScan and the
	 * placeholder pass in handleTimeout.
	 */
	private final static Object LOCK = new Object();

	/**
	 * Blocks until results are gathered. The list can end with fewer entries than requests when a
	 * task fails outside doScan's try or the grace period ends first.
	 */
	public List<ScanDiskResponse> run(List<ScanDisksRequest> requests) throws ScanServerServiceException
	{
		List<ScanDiskResponse> responses = new CopyOnWriteArrayList<>();
		// Sets one deadline for the whole batch from the first request's timeout in hours, so
		// requests must not be empty. Example: a timeout of 2 gives now plus 7,200,000 ms.
		long timeout = System.currentTimeMillis() + parseTimeoutToMilliseconds(requests.get(0).getScanTimeout());
		for (ScanDisksRequest request : requests)
		{
			try
			{
				taskExecutorService.queue(Lang.get("services.scanserver.scan.disks.task", request.getBackupName()), BasicAccountInfo.create(),
						f -> {
							try
							{
								ScanDiskResponse response = doScan(request);
								// A scan that finishes after the deadline is discarded, so
								// handleTimeout records it as a timeout instead.
								if (System.currentTimeMillis() < timeout)
								{
									responses.add(response);
								}
							}
							catch (Throwable t1)
							{
								// Failures that escape doScan are only logged, and that request
								// then has no response in the list.
								alerter.error(t1);
							}
						});
			}
			catch (Throwable t)
			{
				// Only a failure to queue the task ends up here; errors inside the task are
				// handled by the inner catch.
				throw new ScanServerServiceException(t);
			}
		}

		// Polls every 5 seconds. Stopping all jobs ends the wait early, even while their tasks are
		// still running.
		while (System.currentTimeMillis() < timeout && !allJobsStopped(requests) && responses.size() != requests.size())
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				alerter.error(e);
				break;
			}
		}
		// Past the deadline, missing results become timeout placeholders. Otherwise, tasks that
		// are still running, such as ones just stopped, get the grace period.
		if (System.currentTimeMillis() >= timeout)
		{
			return handleTimeout(requests, responses);
		}
		waitingAllResponsesReturned(requests, responses);
		return responses;
	}

	/**
	 * Matches each request by jobObjectVid when it has one, otherwise by disk entries, and appends
	 * a failed, timed-out response for each request with no match.
	 */
	private List<ScanDiskResponse> handleTimeout(List<ScanDisksRequest> requests, List<ScanDiskResponse> responses)
	{
		synchronized (LOCK)
		{
			requests.forEach(request -> {
				ScanDiskResponse response = request.getJobObjectVid() != null ? getScanDiskResponseByJobObjectVid(responses, request.getJobObjectVid()) : getScanDiskResponseByDisks(responses, request.getDisks());
				if (response == null)
				{
					responses.add(new ScanDiskResponse().setBackupName(request.getBackupName()).setDisks(request.getDisks()).setTimeout(true).setFailed(true));
				}
			});
		}
		return responses;
	}

	private ScanDiskResponse getScanDiskResponseByJobObjectVid(List<ScanDiskResponse> responses, String jobObjectVid)
	{
		return responses.stream().filter(response -> response.getJobObjectVid() != null && response.getJobObjectVid().equals(jobObjectVid)).findFirst().orElse(null);
	}

	private ScanDiskResponse getScanDiskResponseByDisks(List<ScanDiskResponse> responses, Map<String, String> disks)
	{
		// A response matches when its disk map contains every entry of the request's map, so a
		// response that has extra disks still matches.
		return responses.stream().filter(response -> response.getDisks().entrySet().containsAll(disks.entrySet())).findFirst().orElse(null);
	}

	/**
	 * Waits up to MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED longer, checking every 5 seconds,
	 * and returns without error if responses are still missing.
	 */
	private void waitingAllResponsesReturned(List<ScanDisksRequest> requests, List<ScanDiskResponse> responses)
	{
		long timeout = System.currentTimeMillis() + MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED;
		while (responses.size() != requests.size())
		{
			try
			{
				if (System.currentTimeMillis() <= timeout)
				{
					Thread.sleep(5000);
				}
				else
				{
					break;
				}
			}
			catch (InterruptedException e)
			{
				alerter.error(e);
				break;
			}
		}
	}

	private boolean allJobsStopped(List<ScanDisksRequest> requests)
	{
		// True only when every request's stop listener reports stopped; a single running job keeps
		// the loop going.
		return requests.stream().allMatch(r -> r.getStopListener().isStopped());
	}

	/**
	 * Does not throw from the scan itself: any failure after the context lookup is logged and
	 * returned as an ERROR response marked failed.
	 */
	private ScanDiskResponse doScan(ScanDisksRequest request)
	{
		DateTime startDate = DatetimeUtils.getCurrentDatetime();

		ScanDiskResponse response = new ScanDiskResponse().setBackupName(request.getBackupName()).setJobObjectVid(request.getJobObjectVid())
				.setDisks(request.getDisks());

		// Runs before the try, so a failed lookup here reaches the task's catch in run and no
		// response is recorded.
		AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());
		HostInfo hostInfo = context.getHostInfo();
		ExecuteCommandResponse avScanResponse = null;
		boolean isWindows = context.isWindows();
		String scanLog = null;
		String avName = null;
		StringBuilder disksInformation = null;
		try
		{
			ByteArrayOutputStream scanStream = new ByteArrayOutputStream();
			TestAntivirusAvailableResponse testAntivirusAvailableResponse = scanServerHelperService.testAntivirusAvailable(request.getAgentSession());
			// An unavailable antivirus is turned into an exception, so the catch below builds the
			// failed response with its reason.
			if (!testAntivirusAvailableResponse.isSuccess())
			{
				throw new ScanServerServiceException(testAntivirusAvailableResponse.getReason());
			}
			AntivirusInfo antivirusInfo = testAntivirusAvailableResponse.getAntivirusInfo();

			avName = antivirusInfo.getName();
			String commandLineParameters = antivirusInfo.getCommandLineParameters();
			String executableFilePath = antivirusInfo.getExecutableFilePath();

			AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
			// The antivirus name selects the integration that builds the command line, and the
			// keys of the disk map are passed as the scan targets.
			StringBuilder command = integrationLocatorService.getIntegrations(AntivirusScanIntegration.class).get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
					.buildScanCommand(hostInfo, executableFilePath, commandLineParameters, new ArrayList<>(request.getDisks().keySet()));
			alerter.l7info("services.scanserver.scan.disks.command.line", command.toString());
			// Scan output is streamed into scanStream, which becomes the scan log that
			// handleResponse parses.
			avScanResponse = agentService.runCommand(buildAgentExecuteCommandRequest(hostInfo, command.toString(), scanStream, request.getStopListener(), request.getScanTimeout()));
			DateTime finishDate = DatetimeUtils.getCurrentDatetime();
			disksInformation = buildDiskInformationForLog(request.getDisks(), isWindows, hostInfo);
			scanLog = scanStream.toString();
			handleResponse(response, avScanResponse, antivirusInfo, avName, scanLog);
			// Held so that the blank line and the finish entry of each parallel scan stay together
			// in the scan-server log.
			synchronized (LOCK)
			{
				alerterScanServer.l7info("\r\n");
				alerterScanServer.l7info("services.scanserver.scan.disks.finish", avScanResponse.getExitCode(), avName, RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, finishDate).getSeconds()), disksInformation.toString(), scanLog);
			}

		}
		catch (Throwable t)
		{
			// The scan-server log is used only when the command produced an exit code and a log;
			// earlier failures go to the jobs log.
			Alerter tempAlerter = avScanResponse != null && avScanResponse.getExitCode() != null && scanLog != null ? alerterScanServer : alerter;
			synchronized (LOCK)
			{
				tempAlerter.l7info("\r\n");
				tempAlerter.l7info("services.scanserver.scan.disks.failed", avScanResponse != null ? avScanResponse.getExitCode() : null, avName, RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()), disksInformation != null ? disksInformation.toString() : "", scanLog);
			}
			// Overrides whatever handleResponse may have set, so a failure after scanning still
			// reports ERROR. A stopped job reports the stop message instead of the exception text.
			response
					.setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
					.setScanLog(scanLog)
					.setAvName(avName)
					.setFailed(true)
					.setReason(request.getStopListener().isStopped() ? Lang.get("services.scanserver.job.was.stopped") : t.getMessage());
		}
		return response;
	}

	private AgentExecuteCommandRequest buildAgentExecuteCommandRequest(HostInfo hostInfo,
																	   String scriptPath,
																	   OutputStream outputStream,
																	   StopListener stopListener,
																	   Integer timeout)
	{
		return new AgentExecuteCommandRequest()
				.setHostInfo(hostInfo)
				.setScriptPath(scriptPath)
				.setOutputStream(outputStream)
				.setStopListener(stopListener)
				.setTimeout(timeout);
	}

	/**
	 * Decides failure from the agent result and, for two products, from the scan log, then sets
	 * the log, the name, the type and the reason.
	 */
	private void handleResponse(ScanDiskResponse response,
								ExecuteCommandResponse avScanResponse,
								AntivirusInfo antivirusInfo,
								String avName,
								String scanLog)
	{
		boolean isFailed = !avScanResponse.isOk();
		// For Sophos Endpoint, a successful run counts as failed when its log names any infected
		// file.
		if(avScanResponse.isOk() && "Sophos Endpoint".equalsIgnoreCase(avName) && scanLog != null)
		{
			isFailed = isMalwareDetected(scanLog, avName);
		}

		// For Windows Defender, the scan fails when the number of lines containing found no
		// threats differs from the disk count. The exit code is then forced to 2 so that
		// handleExitCode decides the type from the log.
		if (avScanResponse.isOk() && "Windows Defender".equalsIgnoreCase(avName) && scanLog != null)
		{
			isFailed = hasDiskScanFailedForWindowsDefender(new ArrayList<>(response.getDisks().keySet()), scanLog);
			if (isFailed && !avScanResponse.getExitCode().equals(INFECTED_EXIT_CODE))
			{
				avScanResponse.setExitCode(INFECTED_EXIT_CODE);
			}
		}
		response.setFailed(isFailed);
		response.setScanLog(scanLog).setAvName(avName);
		handleExitCode(response, antivirusInfo, avName, avScanResponse.getExitCode(), scanLog);
	}

	private StringBuilder buildDiskInformationForLog(Map<String, String> disks, boolean isWindows, HostInfo hostInfo)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Groups disk keys by their value for logging. Example: {a=C, b=C, c=D} gives C=[a, b] and
		// D=[c], with the groups in no set order.
		Map<String, List<String>> map = reverseDisksMap(disks);
		for (Map.Entry<String, List<String>> entry : map.entrySet())
		{
			List<String> diskToScan = entry.getValue();
			stringBuilder.append(
					Lang.get("services.scanserver.scan.disks.disk.name.detail", entry.getKey(), String.join(", ", isWindows ? entry.getValue() : getScanPathForLinux(hostInfo, diskToScan))));
		}
		return stringBuilder;
	}

	private List<String> getScanPathForLinux(HostInfo hostInfo, List<String> disksToScan)
	{
		// Linux paths get one of two prefixes, chosen by whether the host info carries both a
		// username and a password.
		String prefix = hostInfo.getUsername() == null || hostInfo.getPassword() == null ? "/opt/vendorapp/transporter" : "/opt/vendorapp/agent";
		return disksToScan.stream().map(disk -> prefix + "/" + disk).collect(Collectors.toList());
	}

	private Map<String, List<String>> reverseDisksMap(Map<String, String> disks)
	{
		return disks.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
	}

	/**
	 * Applies every exit-code entry whose value equals the exit code, so a later match overwrites
	 * an earlier one, except in the log-dependent cases below.
	 */
	private void handleExitCode(ScanDiskResponse response,
								AntivirusInfo antivirusInfo,
								String avName,
								int exitCode,
								String scanLog)
	{
		String type = null;
		for (AntivirusExitCodeInfo exitCodeInfo : antivirusInfo.getExitCodes())
		{
			String exitCodeType = exitCodeInfo.getType();
			String description = exitCodeInfo.getDescription();
			Integer value = exitCodeInfo.getValue();
			if (value == exitCode)
			{
				// For these exit codes the result type depends on whether the scan log reports infected files
				if (((("Windows Defender".equalsIgnoreCase(avName)) && (exitCode == INFECTED_EXIT_CODE) || ("Sophos Endpoint".equalsIgnoreCase(avName) && exitCode == SUCCESS_EXIT_CODE))))
				{
					// The log is parsed at most once per call: the type is Infected when the
					// integration finds infected files, and Error otherwise.
					if (type == null)
					{
						type = isMalwareDetected(scanLog, avName) ? ANTIVIRUS_INFECTED_TYPE : ANTIVIRUS_ERROR_TYPE;
					}
					// Skips same-valued entries whose type differs, so only the entry for the
					// log-derived type sets the result.
					if (!exitCodeType.equals(type))
					{
						continue;
					}
				}
				response.setReason(description);
				// The entry's type string must name a SCAN_RESULT_TYPE constant once it is
				// upper-cased.
				response.setType(ScanDiskResponse.SCAN_RESULT_TYPE.valueOf(exitCodeType.toUpperCase()));
			}
		}
		// With no matching entry, type or reason stays unset, and both fall back to ERROR with a
		// message naming the exit code.
		if (response.getType() == null || response.getReason() == null)
		{
			response.setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR).setReason(Lang.get("services.scanserver.scan.disks.finish.exit.code.not.found", exitCode));
		}
	}

	private boolean hasDiskScanFailedForWindowsDefender(List<String> disks, String scanLog)
	{
		String[] logs = scanLog.split("\r\n");
		int totalDiskScanSuccess = 0;
		for (String log : logs)
		{
			if (log.contains(WINDOWS_DEFENDER_SUCCESS_SCAN_LOG_RETURN))
			{
				totalDiskScanSuccess++;
			}
		}
		// Example: two disks but only one line containing found no threats gives 1 != 2, so the
		// scan counts as failed.
		return totalDiskScanSuccess != disks.size();
	}

	private boolean isMalwareDetected(String scanLog, String avName)
	{
		// Splits the log on CRLF and asks the product's integration for infected files; any result
		// means malware was detected.
		return !integrationLocatorService.getIntegrations(AntivirusScanIntegration.class).get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName)).getInfectedFiles(scanLog.split("\r\n")).isEmpty();
	}

	private Long parseTimeoutToMilliseconds(Integer scanTimeout)
	{
		// Converts hours to milliseconds, e.g. 3 gives 10,800,000.
		return (long) (scanTimeout * 60 * 60 * 1000);
	}
}
