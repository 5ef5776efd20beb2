/*
 * Serves as the entry point for building and sending reports. Each request goes to a dedicated
 * injected operation bean, and that bean's result is returned. Some methods wrap any failure in
 * ReportingServiceException, while others call the operation directly and let its exceptions
 * through unchanged. The job-run send method that takes no output types works them out from two
 * email settings before delegating. Both job-run send methods log the request through the alerter
 * first. No state is kept between calls beyond the injected beans.
 */
package com.company.product.services.reporting.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.call.CollectValidDatesRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobEventReportRequest;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportResponse;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.operations.CollectValidReportDatesOperation;
import com.company.product.services.reporting.core.operations.CreateAndSendGroupRunReportOperation;
import com.company.product.services.reporting.core.operations.CreateAndSendJobRunReport;
import com.company.product.services.reporting.core.operations.CreateReportOperation;
import com.company.product.services.reporting.core.operations.CreateUserAuthenticationBackupCodeReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateAndSendFailedMachineProtectionReport;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateFailedMachineProtectionReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.operations.jobskippeditem.CreateJobSkippedItemReportOperation;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateAndSendProtectionCoverageReport;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateProtectionCoverageReportOperation;
import com.company.product.services.reporting.core.operations.recoverypointsize.CreateRecoveryPointReportOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ReportingService
{
	/**
	 * Injected by the bean name SettingsService and read here only for the email attachment flags.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	/**
	 * Each report kind has its own operation bean, and the methods below are thin dispatchers to
	 * them.
	 */
	@Autowired
	private CreateJobReportOperation createJobReportOperation;
	@Autowired
	private CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;
	@Autowired
	private CollectValidReportDatesOperation collectValidReportDatesOperation;
	@Autowired
	private CreateAndSendGroupRunReportOperation createAndSendGroupRunReportOperation;
	@Autowired
	private CreateAndSendJobRunReport createAndSendJobRunReport;
	@Autowired
	private CreateAndSendProtectionCoverageReport createAndSendProtectionCoverageReport;
	@Autowired
	private CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;
	@Autowired
	private CreateReportOperation createReportOperation;
	@Autowired
	private CreateAndSendFailedMachineProtectionReport createAndSendFailedMachineProtectionReport;
	@Autowired
	private CreateUserAuthenticationBackupCodeReportOperation createUserAuthenticationBackupCodeReportOperation;
	@Autowired
	private CreateRecoveryPointReportOperation createRecoveryPointReportOperation;
	@Autowired
	private CreateJobSkippedItemReportOperation createJobSkippedItemReportOperation;
	/**
	 * The bean named AlerterMain, used to log job-run report send requests.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public CreateReportResponse createReport(CreateReportRequest createReportRequest) throws ReportingServiceException
	{
		try
		{
			// Catches Throwable, so Errors raised while building the report are also wrapped in
			// ReportingServiceException.
			return createReportOperation.run(createReportRequest);
		}
		catch (Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

	public CreateJobReportResponse createJobRunReport(CreateJobRunReportRequest reportRequest) throws ReportingServiceException
	{
		// No try block here, so exceptions from the operation reach the caller unchanged.
		return createJobReportOperation.run(reportRequest);
	}

	public CreateRecoveryPointReportResponse createRecoveryPointReport(CreateRecoveryPointReportRequest reportRequest) throws ReportingServiceException
	{
		CreateRecoveryPointReportResponse response = createRecoveryPointReportOperation.run(reportRequest);
		// Copies only the report into a new response object rather than returning the operation's
		// response itself.
		return new CreateRecoveryPointReportResponse(response.getReport());
	}

	public CreateFailedMachineProtectionReportResponse createFailedProtectedMachinesReport(CreateFailedMachineProtectionReportRequest createReportRequest) throws ReportingServiceException
	{
		try
		{
			// Wraps any Throwable, covering Errors as well as checked and runtime exceptions.
			return createFailedMachineProtectionReportOperation.run(createReportRequest);
		}
		catch (Throwable e)
		{
			throw new ReportingServiceException(e);
		}
	}

	public CreateProtectionCoverageReportResponse createProtectionCoverageReport(CreateProtectionCoverageReportRequest reportRequest) throws ReportingServiceException
	{
		return createProtectionCoverageReportOperation.run(reportRequest);
	}

	public void createAndSendGroupRunReport(String recipientList, DateTimeZone clientTimeZone, List<OUTPUT_TYPE> outputTypes) throws ReportingServiceException
	{
		// Recipients, time zone and output types go to the operation as given, and this method
		// adds no validation.
		createAndSendGroupRunReportOperation.run(recipientList, clientTimeZone, outputTypes);
	}

	public void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientTimeZone) throws ReportingServiceException
	{
		try
		{
			// Logging happens before the output list is built. job.getId() is evaluated inside the
			// try, so a null job surfaces as a ReportingServiceException.
			alerter.l7info("service.reporting.job.create.send.job.report.request", job.getId(), clientTimeZone, recipientList);
			List<OUTPUT_TYPE> outputType = new ArrayList<ReportingConstants.OUTPUT_TYPE>();
			// Both lookups pass false as the default, so when neither setting is on the list is
			// just [HTML].
			boolean emailAttachPdf = settingsService.getBooleanValue("system.email.attach.pdf", false);
			boolean emailAttachCsv = settingsService.getBooleanValue("system.email.attach.csv", false);
			// Exactly one of PDF or HTML is always added first, and CSV is optional and appended
			// after it. Example: pdf=false and csv=true give [HTML, CSV], while pdf=true and
			// csv=false give [PDF].
			outputType.add(emailAttachPdf ? OUTPUT_TYPE.PDF : OUTPUT_TYPE.HTML);
			if (emailAttachCsv)
			{
				outputType.add(OUTPUT_TYPE.CSV);
			}
			createAndSendJobRunReport.run(job, recipientList, clientTimeZone, outputType);
		}
		catch (Exception e)
		{
			// Only Exception is caught here, so Errors propagate unwrapped, unlike in
			// createReport.
			throw new ReportingServiceException(e);
		}

	}

	public void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientTimeZone, List<OUTPUT_TYPE> outputTypes) throws ReportingServiceException
	{
		try
		{
			// Logs the same way as the three-argument overload, but uses the caller's output types
			// as given and does not read the settings.
			alerter.l7info("service.reporting.job.create.send.job.report.request", job.getId(), clientTimeZone, recipientList);
			createAndSendJobRunReport.run(job, recipientList, clientTimeZone, outputTypes);
		}
		catch (Exception e)
		{
			throw new ReportingServiceException(e);
		}
	}

	public void createAndSendProtectionCoverageReport(String recipientList, DateTimeZone clientTimeZone, List<OUTPUT_TYPE> outputTypes) throws ReportingServiceException
	{
		// Delegates without a try, so the operation's ReportingServiceException or runtime
		// exceptions pass straight through.
		createAndSendProtectionCoverageReport.run(recipientList, clientTimeZone, outputTypes);
	}

	public void createAndSendFailedMachineProtectionReport(String recipientList, DateTimeZone clientTimeZone, List<OUTPUT_TYPE> outputTypes, @N DateTime startDate,
			@N DateTime finishDate)
			throws ReportingServiceException
	{
		// startDate and finishDate may be null and are forwarded as they are, leaving the handling
		// of a null range to the operation.
		createAndSendFailedMachineProtectionReport.run(recipientList, clientTimeZone, outputTypes, startDate, finishDate);
	}

	public List<DateTime> collectValidDates(CollectValidDatesRequest collectRequest) throws ReportingServiceException
	{
		// The result list comes straight from the operation, with no copying or wrapping.
		return collectValidReportDatesOperation.run(collectRequest);
	}

	public CreateUserAuthenticationBackupCodeReportResponse createUserAuthenticationBackupCodesRunReport(CreateUserAuthenticationBackupCodeReportRequest reportRequest) throws ReportingServiceException, MalformedURLException
	{
		// The signature also declares MalformedURLException, which passes through from the
		// operation without being wrapped.
		return createUserAuthenticationBackupCodeReportOperation.run(reportRequest);
	}

	public CreateReportResponse createJobEventReport(CreateJobEventReportRequest createReportRequest) throws ReportingServiceException
	{
		try
		{
			// Job event reports are built by the skipped-item operation and returned as the
			// general CreateReportResponse, with failures wrapped as in createReport.
			return createJobSkippedItemReportOperation.run(createReportRequest);
		}
		catch (Throwable t)
		{
			throw new ReportingServiceException(t);
		}
	}

}
