/*
 * Builds a report of failed protection runs for machines in a chosen job, group or all jobs, in
 * the requested output type. run first resolves the jobs, gathers each job's failed steps and
 * latest alarm text into a per-hypervisor-type map through the matching reporting integration,
 * then hands that map to every collector bean supporting the output type and writes its data with
 * a supporting writer bean. Collector and writer beans are looked up once at startup in init, so
 * run relies on init having completed. Every failure surfaces as a ReportingServiceException,
 * possibly nested.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.GroupServiceException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.collector.FailedProtectedMachineReportDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose collector and writer strategies are discovered from the application
 * context rather than injected one by one.
 */
@Component
public class CreateFailedMachineProtectionReportOperation extends AbstractCreateReportOperation
{
	@Autowired
	protected SessionFactory sessionFactory;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private JobExecutionService jobExecutionService;
	@Autowired
	private GroupService groupService;
	@Autowired
	private JobService jobService;
	@Autowired
	private EventDataMiningService eventDataMiningService;

	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Keyed by bean name; filled in init and only read afterwards.
	 */
	private Map<String, FailedProtectedMachineReportDataCollector> collectorStrategyBeans;
	private Map<String, ReportWriter> writerStrategyBeans;

	@PostConstruct
	public void init() throws Exception
	{
		// Passing false, false restricts the lookup to singleton beans and avoids eager
		// initialisation of lazy or factory beans just to check their type.
		collectorStrategyBeans = applicationContext.getBeansOfType(FailedProtectedMachineReportDataCollector.class, false, false);
		writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
	}

	@Transactional (readOnly = true)
	public CreateFailedMachineProtectionReportResponse run(CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException
	{
		try
		{
			// Logged before any work, so the request is recorded even when collection fails.
			alerter.l7info("service.reporting.job.failed.protected.machine.report.request", new Object[]{request});

			Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = collectData(request);
			GeneratedReport report = create(request.getClientZone(), mapHvTypeFailedVm, request.getOutputType());

			// The count is the number of hypervisor types with at least one failure, not the
			// number of machines: five failed machines across two jobs of the same type give 1.
			return new CreateFailedMachineProtectionReportResponse(report, mapHvTypeFailedVm.size());
		}
		catch(Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	private GeneratedReport create(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException
	{
		try
		{
			Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();
			// Every collector supporting the output type contributes files; their outputs are
			// merged below, and a later collector's file replaces an earlier one under the same
			// output type key.
			for (FailedProtectedMachineReportDataCollector strategy : collectorStrategyBeans.values())
			{
				if (!strategy.supports(outputType))
				{
					continue;
				}

				SourceDataDto data = strategy.collectData(clientZone, mapHvTypeFailedVm);

				// build report file name
				DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
				// The timestamp is taken in the client's zone so the file name matches the time
				// the requester sees, then passed through renderFilename to replace characters
				// with "_".
				String reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
				String fileName = Lang.get("service.reporting.failed.pc.file.pattern", reportTimestamp);
				fileName = RenderingUtils.renderFilename(fileName, "_");

				GeneratedReport report = generateReport(outputType, fileName, data);

				result.putAll(report.getTargetFiles());
			}

			// No supporting collector, or writers producing no files, ends here; the exception is
			// wrapped into ReportingServiceException by the catch below.
			if (result.isEmpty())
			{
				throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
			}

			return new GeneratedReport(result);
		}
		catch(Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	private Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> collectData(CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException
	{
		try
		{
			List<Job> jobs = getJobs(request.getTarget());
			Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = new HashMap<>();
			// Integrations are fetched once and then picked per job by hypervisor type.
			IntegrationHolder<ReportingIntegration> reportingIntegrations = integrationLocatorService.getIntegrations(ReportingIntegration.class);
			for (Job job : jobs)
			{
				Pair<DateTime, List<JobExecutionStep>> pair = jobExecutionService.getFailedStepsInDateRange(job, request.getStartDate(), request.getFinishDate());
				// Jobs with no failed steps in the range are skipped and add no map entry.
				if (pair == null)
				{
					continue;
				}

				// Source ids of the failed steps, used to look up the latest alarm for each
				// machine within the same date range.
				List<String> listFailedVids = pair.getTwo().stream().map(JobExecutionStep::getSourceVid).collect(Collectors.toList());
				Map<String, String> mapMachineErrorMsg = eventDataMiningService.collectLatestAlarmOfRelatedInSpecificDates(job, listFailedVids, request.getStartDate(),
						request.getFinishDate(), request.getOutputType());

				String jobName = job.getName();

				// The two branches differ only in the final boolean passed to the integration:
				// false for CSV output, true for every other type.
				if (request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV)
				{
					pair.getTwo().forEach((failedStep) -> {
						// Prepare the list of failed vm
						if (mapHvTypeFailedVm.get(job.getHvType()) == null)
						{
							mapHvTypeFailedVm.put(job.getHvType(), new CollectProtectionCoverageInfoResponse());
						}

						String failedVmVid = failedStep.getSourceVid();
						// Machines with no matching alarm get an empty message rather than null.
						String errorMessage = mapMachineErrorMsg.get(failedVmVid) != null ? mapMachineErrorMsg.get(failedVmVid) : "";
						reportingIntegrations.get(job.getHvType())
								.collectFailedProtectedMachine(mapHvTypeFailedVm, failedVmVid, jobName, errorMessage, pair.getOne(), false);
					});
				}
				else
				{
					pair.getTwo().forEach((failedStep) -> {
						// Prepare the list of failed vm
						if (mapHvTypeFailedVm.get(job.getHvType()) == null)
						{
							mapHvTypeFailedVm.put(job.getHvType(), new CollectProtectionCoverageInfoResponse());
						}

						String failedVmVid = failedStep.getSourceVid();
						String errorMessage = mapMachineErrorMsg.get(failedVmVid) != null ? mapMachineErrorMsg.get(failedVmVid) : "";
						reportingIntegrations.get(job.getHvType())
								.collectFailedProtectedMachine(mapHvTypeFailedVm, failedVmVid, jobName, errorMessage, pair.getOne(), true);
					});
				}
			}

			return mapHvTypeFailedVm;
		}
		catch (Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	/**
	 * Returns only backup, replication and file-level jobs: with no target, all jobs sorted by
	 * name; for a group, jobs in it and in the groups returned by getByGroup with true; otherwise
	 * the target itself, cast to Job.
	 */
	private List<Job> getJobs(Identifiable target) throws GroupServiceException, JobServiceException
	{
		List<Job> jobs = new ArrayList<>();

		if (target == null)
		{
			jobs = gr.getAllSortedByName(Job.class);
		}
		else
		{
			boolean isGroup = target instanceof Group;
			if (isGroup)
			{
				Group group = (Group) target;
				List<Group> groups = groupService.getByGroup(group, true);
				// The group itself is appended so its own jobs are included alongside those of the
				// returned groups.
				groups.add(group);

				jobs = jobService.getAllInGroupsSortedByName(groups);
			}
			else
			{
				jobs.add((Job) target);
			}
		}

		jobs = jobs.stream()
				.filter(job -> Arrays
						.asList(new Job.TYPE[]{Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.FILE_LEVEL})
						.contains(job.getType()))
				.collect(Collectors.toList());

		return jobs;
	}

	private GeneratedReport generateReport(ReportingConstants.OUTPUT_TYPE outputType, String fileName, SourceDataDto data) throws ReportingServiceException
	{
		GeneratedReport report = null;
		// When several writers support the type, the one visited last supplies the result; with
		// none, null is returned.
		for (ReportWriter writer : writerStrategyBeans.values())
		{
			if (writer.supports(outputType))
			{
				report = writer.write(fileName, outputType, data);
			}
		}

		return report;
	}
}
