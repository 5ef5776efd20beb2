/*
 * Produces job run reports and supplies formatting helpers for their contents. run sends a null or
 * group target to the group overload and any other target, cast to Job, to the job overload; each
 * overload asks every collector bean supporting the output type to create the response. The
 * collectors are found once in init, so run depends on init having run. The public helpers turn
 * raw run values such as transfer sizes, durations, bandwidth limits, transport modes and
 * verification states into localized text, often using "-" or a fixed message for zero or missing
 * data.
 */
package com.company.product.services.reporting.core.operations.jobrun;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.collector.JobRunReportDataCollector;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CreateJobReportOperation extends AbstractCreateReportOperation
{
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Keyed by bean name; set once in init from singleton beans only, without eager
	 * initialisation.
	 */
	private Map<String, JobRunReportDataCollector> collectorStrategyBeans;

	@PostConstruct
	public void init() throws Exception
	{
		collectorStrategyBeans = applicationContext.getBeansOfType(JobRunReportDataCollector.class, false, false);
	}

	public CreateJobReportResponse run(CreateJobRunReportRequest request) throws ReportingServiceException
	{
		alerter.l7info("service.reporting.job.report.request", new Object[]{request});

		CreateJobReportResponse response;
		// A null target is treated as the group case; casting null to Group passes null to the
		// group overload, whose group parameter is marked nullable.
		if (request.getTarget() == null || request.getTarget() instanceof Group)
		{
			response = create((Group) request.getTarget(), request.getClientZone(), request.getOutputType(), request.getStartDate(),
					request.getFinishDate(), request.isDisableHtmlInTitle());
		}
		else
		{
			// The request's disable-HTML-in-title flag is passed to the parameter named sendToMail
			// in both overloads.
			response = create((Job) request.getTarget(), request.getClientZone(), request.getOutputType(), request.getJobExecutionId(),
					request.getStartDate(), request.getFinishDate(), request.isDisableHtmlInTitle());
		}

		return response;
	}

	private CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException
	{
		try
		{
			CreateJobReportResponse reportResponse = null;
			// Every supporting collector is called, but only the last one's response is kept; null
			// is returned when none supports the type.
			for (JobRunReportDataCollector strategy : collectorStrategyBeans.values())
			{
				if (!strategy.supports(outputType))
				{
					continue;
				}

				reportResponse = strategy.create(job, clientZone, outputType, jobExecutionId, startDate, finishDate, sendToMail);
			}

			return reportResponse;
		}
		catch (Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	private CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException
	{
		try
		{
			CreateJobReportResponse reportResponse = null;
			for (JobRunReportDataCollector strategy : collectorStrategyBeans.values())
			{
				if (!strategy.supports(outputType))
				{
					continue;
				}

				reportResponse = strategy.create(group, clientZone, outputType, startDate, finishDate, sendToMail);
			}

			return reportResponse;
		}
		catch (Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	public String getTransferredAndAvgSpeedStr(Long transferredData, Long averageSpeed)
	{
		// The dash appears only when both values are zero; a zero transfer with a non-zero speed
		// is still rendered through the patterns.
		if ((0 == transferredData) && (0 == averageSpeed))
		{
			return "-";
		}

		String transferredStr = RenderingUtils.prettyBytes(Lang.get("service.reporting.transferred.pattern"), transferredData);

		String avgSpeedStr = RenderingUtils.prettySpeedToBiPSFromBytePS(Lang.get("service.reporting.speed.pattern"), averageSpeed);

		return Lang.get("service.reporting.transferred.and.average.speed.pattern", transferredStr, avgSpeedStr);
	}

	public String getDurationStr(Long duration)
	{
		// Zero means no duration was recorded, shown as "-".
		if (duration == 0)
		{
			return "-";
		}
		return RenderingUtils.prettyDuration(duration);
	}

	public String getBandwidthLimitStr(Long bandwidthLimit)
	{
		// A zero limit is rendered as the localized "unlimited" text instead of a speed.
		if (bandwidthLimit == 0)
		{
			return Lang.get("service.reporting.unlimited");
		}
		return RenderingUtils.prettyBiPS(bandwidthLimit);
	}

	/**
	 * Joins localized mode names with the mode separator and appends the mode suffix; for example
	 * SAN then LAN gives the SAN text, separator, LAN text, then the suffix. A null or empty array
	 * gives the no-data text, and any mode other than SAN, HOT_ADD or LAN throws.
	 */
	public String getTransportModesStr(ApiConstants.TRANSPORTER_MODE[] transporterModes)
	{
		String transporterModesStr = "";
		if (transporterModes != null)
		{
			for (ApiConstants.TRANSPORTER_MODE transporterMode : transporterModes)
			{
				String transporterModeStr;
				switch (transporterMode)
				{
					case SAN:
						transporterModeStr = Lang.get("service.reporting.tm.san");
						break;
					case HOT_ADD:
						transporterModeStr = Lang.get("service.reporting.tm.hot.add");
						break;
					case LAN:
						transporterModeStr = Lang.get("service.reporting.tm.lan");
						break;
					default:
						throw new FeatureNotSupportedException("Unsupported transporter mode: " + transporterMode);
				}

				// The separator goes only between names, never before the first.
				if (!StringUtils.isEmpty(transporterModesStr))
				{
					transporterModesStr += Lang.get("service.reporting.mode.separator");
				}
				transporterModesStr += transporterModeStr;
			}
		}

		if (!StringUtils.isEmpty(transporterModesStr))
		{
			transporterModesStr += Lang.get("service.reporting.mode");
		}
		else
		{
			transporterModesStr = Lang.get("service.reporting.no.data");
		}
		return transporterModesStr;
	}

	/**
	 * Tallies one outcome per job object, then picks a summary: a stopped job always uses the
	 * stopped pattern; otherwise all-success (skips allowed) gives plain success, any failure
	 * gives the failed pattern, and the rest falls to the stats pattern. For example 3 succeeded
	 * and 1 skipped gives success, while 0 succeeded and 2 skipped gives stats.
	 */
	public String getJobVerificationStatus(JobInfoDto ji, boolean isCsvReport)
	{
		String lastVerification = "";

		// Most keys below are prefixed with the hypervisor type so each type can have its own
		// wording; the plain success key is not.
		String hvTypePrefix = getHvTypePrefix(ji.getHvType());

		int success = 0;
		int stopped = 0;
		int failed = 0;
		int skipped = 0;

		boolean wasStopped = ji.getLrState() == JobInfoDto.STATE.STOPPED;

		for (JobObjectInfoDto joDto : ji.getObjects())
		{
			ApiConstants.JOB_OBJECT_STATE joDtoState = joDto.getLrState();
			// Objects with no run state are left out of every counter.
			if (null == joDtoState)
			{
				continue;
			}

			ApiConstants.VM_VERIFICATION_STATE verificationState = joDto.getVerificationState();
			if (verificationState == null)
			{
				//consider no verifications as failed, or as stopped if the job was stopped
				if (wasStopped)
				{
					stopped++;
				}
				else
				{
					failed++;
				}
				continue;
			}
			switch (verificationState)
			{
				case WAITING:
					// A waiting verification follows the object's run state: stopped or skipped
					// objects count as such, any other waiting object counts as failed.
					if (ApiConstants.JOB_OBJECT_STATE.STOPPED.equals(joDtoState))
					{
						stopped++;
					}
					else if (ApiConstants.JOB_OBJECT_STATE.SKIPPED.equals(joDtoState))
					{
						skipped++;
					}
					else
					{
						failed++;
					}
					break;
				case SUCCEEDED:
					success++;
					break;
				case STOPPED:
					stopped++;
					break;
				case SKIPPED:
					skipped++;
					break;
				case FAILED:
					failed++;
					break;
				default:
					throw new FeatureNotSupportedException("unknown verification state " + verificationState);
			}
		}

		if (wasStopped)
		{
			lastVerification = Lang.get(hvTypePrefix + "service.reporting.stopped", success, failed, stopped, skipped);
		}
		else if (success > 0 && stopped == 0 && failed == 0)
		{
			lastVerification = Lang.get("service.reporting.success");
		}
		else if (failed > 0)
		{
			lastVerification = Lang.get(hvTypePrefix + (isCsvReport ? "service.csv.reporting.failed" : "service.reporting.failed"), success, failed, stopped, skipped);
		}
		else
		{
			// This pattern receives only success, failed and stopped counts; skipped is not
			// passed.
			lastVerification = Lang.get(hvTypePrefix + "service.reporting.vm.verification.stats", success, failed, stopped);
		}

		return lastVerification;
	}

	/**
	 * Chooses a localized verification label for one machine; templates get a fixed red-wrapped
	 * label and a null or waiting verification state is judged by the run state instead.
	 */
	public String getVmVerificationStatus(@N ApiConstants.JOB_OBJECT_STATE runState, @N ApiConstants.VM_VERIFICATION_STATE verificationState, boolean isCsvReport, boolean isVmTemplate)
	{
		if (isVmTemplate)
		{
			// The red-wrapped translated text is itself what gets passed to Lang.get on the next
			// line.
			String key = HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.not.supported"));
			return Lang.get(key);
		}

		String key;

		if (verificationState == null || verificationState == ApiConstants.VM_VERIFICATION_STATE.WAITING)
		{
			if (null == runState)
			{
				key = "service.rendering.run.verification.state.not.started";
			}
			else if (ApiConstants.JOB_OBJECT_STATE.STOPPED.equals(runState))
			{
				key = "service.rendering.run.verification.state.stopped";
			}
			else if (ApiConstants.JOB_OBJECT_STATE.SKIPPED.equals(runState))
			{
				key = "service.rendering.run.verification.state.skipped.hyphen";
			}
			else
			{
				// For non-CSV output the key is replaced by the translated text wrapped in a red
				// span, and that text is what the final Lang.get receives.
				key = isCsvReport ? "service.rendering.run.verification.state.failed"
						: HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
			}
		}
		else
		{
			switch (verificationState)
			{
				case SUCCEEDED:
					key = "service.rendering.run.verification.state.success";
					break;
				case STOPPED:
					key = "service.rendering.run.verification.state.stopped";
					break;
				case SKIPPED:
					key = "service.rendering.run.verification.state.skipped";
					break;
				case FAILED:
					key = isCsvReport ? "service.rendering.run.verification.state.failed"
							: HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
					break;
				default:
					throw new FeatureNotSupportedException("unknown verification state " + verificationState);
			}
		}
		return Lang.get(key);
	}

	/**
	 * Lower-cases the type's string form and adds a dot, so a type whose toString is "ABC" gives
	 * "abc." for building keys.
	 */
	public static String getHvTypePrefix(ApiConstants.HvType hvType)
	{
		return hvType.toString().toLowerCase() + ".";
	}

	public String renderPathValue(MappedItem dto)
	{
		String path;

		// Only VM parent names go through renderDtoPath; other items use the raw parent name, and
		// both are HTML-escaped.
		if (InventoryTypeService.isVm(dto.getVid()))
		{
			path = com.company.product.services.i18n.RenderingUtils.renderDtoPath(dto.getParentName());
		}
		else
		{
			path = dto.getParentName();
		}
		return com.company.product.services.i18n.RenderingUtils.escapeHtml(path);
	}

	/**
	 * Returns false for any job type other than backup or backup copy, and for forever-incremental
	 * repositories; it returns true for other repositories and for storage that is not a
	 * BackupRepository.
	 */
	public boolean showBackupType(String parentVid, ApiConstants.JOB_TYPE jobType)
	{
		if (!jobType.equals(ApiConstants.JOB_TYPE.BACKUP) && !jobType.equals(ApiConstants.JOB_TYPE.BACKUP_COPY))
		{
			return false;
		}

		Identifiable targetStorage = (Identifiable) InventoryUtils.get(gr, parentVid);

		if (targetStorage instanceof BackupRepository)
		{
			return !((BackupRepository) targetStorage).getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
		}
		return true;
	}
}
