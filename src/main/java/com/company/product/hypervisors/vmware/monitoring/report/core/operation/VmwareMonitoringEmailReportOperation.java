/*
 * Emails a finished VMware monitoring report to its configured address. run loads the report by
 * database id and, only when its send-mail flag is set, builds an HTML body. The body holds the
 * product name and version plus the report's escaped name, type title, added date and description,
 * and the message carries the file produced by createAttachmentFile as an attachment. That method
 * sends a CreateMonitoringReportRequest to the generic MonitoringReportService, asking for CSV for
 * infrastructure, protection and datastore reports and PDF for host and VM reports. It then takes
 * the generated file out of the response, and failures at either step are wrapped in
 * VmwareMonitoringReportServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareMonitoringEmailReportOperation {
	
	@Autowired
	private EmailService emailService;
	
	@Autowired
	private MonitoringReportService monitoringReportService;
	
	@Autowired
	private VmwareMonitoringReportService vmwareMonitoringReportService;
	
	@Autowired
	private BrandingResolver brandingResolver;
	
	/**
	 * When the report exists but its send-mail flag is false, nothing happens; a missing report
	 * raises IllegalArgumentException, which the catch wraps like any other failure.
	 */
	public void run(Long mrId) throws VmwareMonitoringReportServiceException {
		try {
			final MonitoringReport report = vmwareMonitoringReportService.getById(mrId);
			
			if (report==null) {
				throw new IllegalArgumentException("The monitoring report is null with id: " + mrId);
			}
			
			if (report.getIsSentMail()) {
				final ProductVersion pv = VersionService.getProductVersion();
				
				String message = Lang.get("monitoring.report.email.message.product", brandingResolver.getProductName(), pv.getVersion());
				
				// Name and description are HTML-escaped because the message is sent with useHtml;
				// getReportNameTitle throws for unknown types before any file is generated.
				message += Lang.get("monitoring.report.email.message.setting", 
						com.company.product.services.i18n.RenderingUtils.escapeHtml(report.getName()), 
						getReportNameTitle(report.getType()), 
						RenderingUtils.prettyDate(report.getAdded(), LocaleUtils.getTimestampFormat6()), 
						com.company.product.services.i18n.RenderingUtils.escapeHtml(report.getDescription()));
				
				// The file is generated before the email request is built, so a generation failure
				// stops the send.
				final List<MessageAttachmentInfo> attachmentFiles = createAttachmentFile(report);
				
				/* Prepare request object */
				final SendEmailRequest sendEmailRequest = new SendEmailRequest()
						.setTo(report.getEmailAddress())
						.setSubject(Lang.get("monitoring.report.email.subject", 
								RenderingUtils.prettyDate(report.getAdded(), LocaleUtils.getTimestampFormat12())))
						.setMessage(message)
						.setAttachments(attachmentFiles)
						.useHtml();
				/* Submit the service call */
				emailService.sendEmail(sendEmailRequest);
			}
			
		} catch (Throwable t) {
			throw new VmwareMonitoringReportServiceException(t);
		}
	}
	
	/**
	 * Localized display title per report type; it covers the same five types that
	 * createAttachmentFile accepts.
	 */
	private String getReportNameTitle(MonitoringReport.REPORT_TYPE type) {
		switch (type) {
			case INFRASTRUCTURE:
				return Lang.get("monitoring.report.infrastructure.overview");
			case PROTECTION:
				return Lang.get("monitoring.report.protection.report");
			case HOST:
				return Lang.get("monitoring.report.host.performance.report");
			case VM:
				return Lang.get("monitoring.report.vm.performance.report");
			case DATASTORE:
				return Lang.get("monitoring.report.datastore.report");
			default:
				throw new FeatureNotSupportedException("Feature not supported the report type: " + type);
		}
	}

	/**
	 * Package-private; returns a list holding exactly one attachment.
	 */
	List<MessageAttachmentInfo> createAttachmentFile(MonitoringReport report) throws VmwareMonitoringReportServiceException {
		try {
			final List<MessageAttachmentInfo> attachmentFiles = new ArrayList<>();
			
			final ReportingConstants.OUTPUT_TYPE outputType;
			
			// The chosen format also decides which entry of the generated report's target files is
			// read back below.
			switch (report.getType()) {
				case INFRASTRUCTURE:
				case PROTECTION:
				case DATASTORE:
					outputType = ReportingConstants.OUTPUT_TYPE.CSV;
					break;
				case HOST:
				case VM:
					outputType = ReportingConstants.OUTPUT_TYPE.PDF;
					break;
				default:
					throw new FeatureNotSupportedException("Feature not supported the report type: " + report.getType());
			}
			
			// Turns the server's current zone into a fixed offset taken at this instant (a null
			// instant means now), and the report is rendered as if the client were at that offset.
			final DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(
					DatetimeUtils.getCurrentDatetime().getZone().getOffset(null));
			
			final CreateMonitoringReportRequest request = new CreateMonitoringReportRequest()
					.setReportVid(InventoryTypeService.toVid(report))
					.setClientZone(dateTimeZone)
					.setOutputType(outputType)
					.setHvType(CommonConstants.HvType.VMWARE);
			
			// Host and VM reports need time ranges: all three ranges get the report's own from and
			// to dates with the hourly filter.
			if (MonitoringReport.REPORT_TYPE.VM.equals(report.getType()) || MonitoringReport.REPORT_TYPE.HOST.equals(report.getType())) {
				request
					.setFromDate1(report.getFromDate())
					.setToDate1(report.getToDate())
					.setFromDate2(report.getFromDate())
					.setToDate2(report.getToDate())
					.setFromDate3(report.getFromDate())
					.setToDate3(report.getToDate())
					.setFilter1(VmwareMntConstants.MONITORING_DATE_FILTER.HOUR)
					.setFilter2(VmwareMntConstants.MONITORING_DATE_FILTER.HOUR)
					.setFilter3(VmwareMntConstants.MONITORING_DATE_FILTER.HOUR);
			}
			
			final CreateReportResponse response = monitoringReportService.createReport(request);
			
			final GeneratedReport gReport = response.getReport();
			// The file is looked up under the output type chosen above.
			final File outputFile = gReport.getTargetFiles().get(outputType);
			
			final MessageAttachmentInfo messageAttachmentInfo = new MessageAttachmentInfo(outputFile, outputFile.getName(), true);
			
			attachmentFiles.add(messageAttachmentInfo);
			
			return attachmentFiles;
		} catch (Throwable t) {
			// Wrapped here and again in run, so a failure reaching run's caller is nested two
			// levels deep.
			throw new VmwareMonitoringReportServiceException(t);
		}
	}
}
