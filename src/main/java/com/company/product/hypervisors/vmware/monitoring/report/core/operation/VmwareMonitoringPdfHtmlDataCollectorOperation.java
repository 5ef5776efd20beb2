/*
 * Builds a PDF monitoring report for a stored VMware monitoring report, picked by the report vid
 * in the request. The report's type decides which of five builders runs. Each builder fills a
 * report DTO with a header, a summary, the report settings and a type-specific table or set of
 * charts, puts that DTO into a TemplatingContext and has PdfHtmlReportWriter render a named
 * template to PDF. Host and VM reports also draw JFreeChart line charts from collected counter
 * data into PNG files, which the template references by file URL and which are deleted after the
 * PDF is written. Times are shown in the client's zone, and every failure reaches the caller as
 * VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringDatastoreCapacitySummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringHostPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringInfrastructureOverviewSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringProtectionReportSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportDatastoreCapacityInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportHostPerformanceInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportInfrastructureOverviewInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportProtectionInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportVmPerformanceInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.MONITORING_DATE_FILTER;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring bean whose instance fields are only injected collaborators, and whose other fields are
 * static constants. Each create call builds its own DTO, context and chart files, so calls share
 * no per-request state held here.
 */
@Component
public class VmwareMonitoringPdfHtmlDataCollectorOperation {

	@Autowired
	private PdfHtmlReportWriter writer;

	@Autowired
	private BrandingResolver brandingResolver;

	@Autowired
	private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private MonitoringReportService monitoringReportService;

	@Autowired
	private VmwareMonitoringReportService vmwareMonitoringReportService;

	/* template names */
	private static final String TEMPLATE_INFRASTRUCTURE_OVERVIEW_REPORT = "monitoring-infrastructure-overview";
	private static final String TEMPLATE_PROTECTION_REPORT = "monitoring-protection";
	private static final String TEMPLATE_HOST_PERFORMANCE_REPORT = "monitoring-host-performance";
	private static final String TEMPLATE_VM_PERFORMANCE_REPORT = "monitoring-vm-performance";
	private static final String TEMPLATE_DATASTORE_REPORT = "monitoring-datastore-capacity";

	/**
	 * Extension passed to CommonUtils.createUniqueFile for each chart image; it matches the PNG
	 * format that ImageIO writes.
	 */
	private static final String IMAGE_REPORT_SUFFIX = ".png";

	/**
	 * Passed unchanged as the icon position of every report header that buildHeaderInfo creates.
	 */
	private static final int ICON_FILE_REPORT = 42;

	/**
	 * Entry point: loads the stored report by the request's vid and chooses a builder from its
	 * type. INFRASTRUCTURE, PROTECTION and DATASTORE need only the client zone. HOST and VM
	 * receive the whole request, because their charts read their from/to dates and filters from
	 * it.
	 */
	public CreateReportResponse create(final CreateMonitoringReportRequest request)
			throws VmwareMonitoringServiceException {
		try {
			CreateReportResponse response;
			final DateTimeZone clientZone = request.getClientZone();
			final MonitoringReport mr = vmwareMonitoringReportService.getByVid(request.getReportVid());
			switch (mr.getType()) {
			case INFRASTRUCTURE:
				response = processInfrastructureOverviewReport(mr, clientZone);
				break;
			case PROTECTION:
				response = processProtectionOverviewReport(mr, clientZone);
				break;
			case HOST:
				response = processHostReport(mr, request);
				break;
			case VM:
				response = processVmReport(mr, request);
				break;
			case DATASTORE:
				response = processDatastoreReport(mr, clientZone);
				break;
			default:
				throw new FeatureNotSupportedException("Report type is not supported: " + mr.getType());
			}
			return response;
		} catch (final Throwable t) {
			// Any Throwable is wrapped here, so callers only ever see
			// VmwareMonitoringServiceException. This includes the FeatureNotSupportedException
			// from the default branch and exceptions the builders have already wrapped.
			throw new VmwareMonitoringServiceException(t);
		}
	}

	private CreateReportResponse processInfrastructureOverviewReport(final MonitoringReport mr,
			final DateTimeZone clientZone) throws VmwareMonitoringServiceException {
		try {
			// The vid is derived from the loaded report here, whereas the host and VM builders
			// take the vid straight from the request.
			final String reportVid = InventoryTypeService.toVid(mr);
			final ReportInfrastructureOverviewInfoDto reportDto = new ReportInfrastructureOverviewInfoDto();
			// The current instant in the client's zone; it feeds both the header timestamp and the
			// file name.
			final DateTime nowTz = new DateTime().withZone(clientZone);
			final String reportType = Lang.get("monitoring.report.infrastructure.overview");
			final TemplatingContext context = new TemplatingContext();
			final SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_INFRASTRUCTURE_OVERVIEW_REPORT);
			// The header's first line is the report's own name and its second line the localized
			// report type.
			reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType,
					RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3())));
			// summary
			final MonitoringInfrastructureOverviewSummaryDto summaryDto = vmwareMonitoringReportServiceIntegration
					.getReportSummary(reportVid);
			reportDto.setSummaryDto(summaryDto);
			// setting
			final MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
					.getReportSetting(reportVid, clientZone);
			// The stored added time is moved into the client's zone before formatting, so it
			// matches the zone of the header timestamp. The localized type becomes the settings
			// title.
			settingDto.setAddedTimestamp(
					RenderingUtils.prettyDate(settingDto.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3()))
					.setTypeTitle(reportType);
			reportDto.setSettingDto(settingDto);

			// host-vc list
			final List<MonitoringReportInfrastructureVCenter> vCenters = vmwareMonitoringReportService
					.getReportInfrastructureVCenter(mr.getId());
			reportDto.setVCenterServerDtos(convertToVCenterServerDtos(vCenters));

			// host allocation
			final List<MonitoringReportInfrastructureHost> hosts = vmwareMonitoringReportService
					.getReportInfrastructureHost(mr.getId());
			reportDto.setHostAllocationDtos(convertToHostAllocationDto(hosts));

			// Exposes the filled DTO to the template under the key monitoringReport. It must be
			// put into the context before writer.write renders it.
			context.putVariable("monitoringReport", reportDto);

			// The file name uses the English type string from Lang.getEnglish, while the page
			// content uses the localized string from Lang.get.
			return new CreateReportResponse(writer.write(
					createFileName(Lang.getEnglish("monitoring.report.infrastructure.overview"), nowTz), OUTPUT_TYPE.PDF,
					data));
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Maps each vCenter row to one DTO, in list order. An empty list yields an empty list, and a
	 * null list throws NullPointerException in the for-each loop. Memory and capacity are kept
	 * both as raw values and as prettyBytes strings.
	 */
	private List<MonitoringReportVCenterServerDto> convertToVCenterServerDtos(
			final List<MonitoringReportInfrastructureVCenter> vCenters) {
		final List<MonitoringReportVCenterServerDto> dtos = new ArrayList<>();
		MonitoringReportVCenterServerDto reportVCenterServerDto = null;
		for (final MonitoringReportInfrastructureVCenter vc : vCenters) {
			reportVCenterServerDto = new MonitoringReportVCenterServerDto().setName(vc.getName())
					.setCountDataCenters(vc.getCountDataCenters()).setCountClusters(vc.getCountClusters())
					.setCountVms(vc.getCountVms()).setCountHosts(vc.getCountHosts()).setCpuGHz(vc.getCpuGHz())
					.setMemoryGB(vc.getMemoryGB())
					.setMemoryPrettyBytes(RenderingUtils.prettyBytes(vc.getMemoryGB())).setCapacityTB(vc.getCapacityTB())
					.setCapacityPrettyBytes(RenderingUtils.prettyBytes(vc.getCapacityTB()));
			dtos.add(reportVCenterServerDto);
		}
		return dtos;
	}

	/**
	 * Copies each host row one-to-one, including the per-VM and per-core CPU figures exactly as
	 * the model holds them. Nothing is calculated here, and the output order matches the input.
	 */
	private List<MonitoringReportHostAllocationDto> convertToHostAllocationDto(
			final List<MonitoringReportInfrastructureHost> hosts) {
		final List<MonitoringReportHostAllocationDto> dtos = new ArrayList<>();
		MonitoringReportHostAllocationDto dto = null;
		for (final MonitoringReportInfrastructureHost host : hosts) {
			dto = new MonitoringReportHostAllocationDto().setVcName(host.getVcName())
					.setHostName(host.getName()).setCores(host.getCpuCores())
					.setCountVms(host.getCountVms()).setCountCpus(host.getCountCpus())
					.setCpuPerVms(host.getCpuPerVMs()).setCpuPerCores(host.getCpuPerCores());
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Follows the infrastructure builder's steps: header, summary, then settings. Its single table
	 * holds one row per protection entry returned for the report id.
	 */
	private CreateReportResponse processProtectionOverviewReport(final MonitoringReport mr,
			final DateTimeZone clientZone) throws VmwareMonitoringServiceException {
		try {
			final String reportVid = InventoryTypeService.toVid(mr);
			final ReportProtectionInfoDto reportDto = new ReportProtectionInfoDto();
			final DateTime nowTz = new DateTime().withZone(clientZone);
			final String reportType = Lang.get("monitoring.report.protection.report");
			final String reportTypeEnglish = Lang.getEnglish("monitoring.report.protection.report");
			final TemplatingContext context = new TemplatingContext();
			final SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PROTECTION_REPORT);
			reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType,
					RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3())));

			// summary
			final MonitoringProtectionReportSummaryDto summaryDto = vmwareMonitoringReportServiceIntegration
					.getReportSummary(reportVid);
			reportDto.setSummaryDto(summaryDto);

			// setting
			final MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
					.getReportSetting(reportVid, clientZone);
			settingDto.setAddedTimestamp(
					RenderingUtils.prettyDate(settingDto.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3()))
					.setTypeTitle(reportType);
			reportDto.setSettingDto(settingDto);

			// protect level table
			final List<MonitoringReportProtectionHost> hosts = vmwareMonitoringReportService
					.getReportProtectionHost(mr.getId());
			reportDto.setHostAllocationDtos(convertToProtectionHostAllocationDto(hosts));

			context.putVariable("monitoringReport", reportDto);

			return new CreateReportResponse(writer.write(createFileName(reportTypeEnglish, nowTz), OUTPUT_TYPE.PDF, data));
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Each protection row becomes a host allocation DTO. It carries the host name and VM name, and
	 * the getLicensed value goes to both flag setters. The count and order of rows match the
	 * input.
	 */
	private List<MonitoringReportHostAllocationDto> convertToProtectionHostAllocationDto(
			final List<MonitoringReportProtectionHost> hosts) {
		final List<MonitoringReportHostAllocationDto> dtos = new ArrayList<>();
		MonitoringReportHostAllocationDto dto = null;
		for (final MonitoringReportProtectionHost host : hosts) {
			dto = new MonitoringReportHostAllocationDto().setHostName(host.getHostName()).setVmName(host.getVmName())
					.setLicense(host.getLicensed()).setInvolveBackupJob(host.getLicensed());
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Host performance report with two CPU charts. The file name is computed once and reused for
	 * two things: as the prefix of both chart image names and as the PDF name.
	 */
	private CreateReportResponse processHostReport(final MonitoringReport mr, final CreateMonitoringReportRequest request)
			throws VmwareMonitoringServiceException {
		try {
			final String reportVid = request.getReportVid();
			final DateTimeZone clientZone = request.getClientZone();
			final ReportHostPerformanceInfoDto reportDto = new ReportHostPerformanceInfoDto();
			final DateTime nowTz = new DateTime().withZone(clientZone);
			final String reportType = Lang.get("monitoring.report.host.performance.report");
			final String reportTypeEnglish = Lang.getEnglish("monitoring.report.host.performance.report");
			final String fileName = createFileName(reportTypeEnglish, nowTz);

			final TemplatingContext context = new TemplatingContext();
			final SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_HOST_PERFORMANCE_REPORT);
			reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType,
					RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3())));
			// summary
			final MonitoringHostPerformanceSummaryDto summaryDto = vmwareMonitoringReportServiceIntegration
					.getReportSummary(reportVid);
			reportDto.setSummaryDto(summaryDto);
			// setting
			final MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
					.getReportSetting(reportVid, clientZone);
			settingDto.setAddedTimestamp(
					RenderingUtils.prettyDate(settingDto.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3()))
					.setTypeTitle(reportType);
			reportDto.setSettingDto(settingDto);

			// chart
			String imageName = (fileName + COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE);
			// First chart: the CPU MHz average counter over the request's first date range and
			// filter.
			final File cpuGhzImage = createLineChartImage(reportVid, imageName, request.getFromDate1(),
					request.getToDate1(), COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, request.getFilter1(),
					request.getClientZone());
			// The template gets the chart as an external file URL string, so the PNG must stay on
			// disk until writer.write has finished.
			reportDto.setCpuUsageGhzChart(cpuGhzImage.toURI().toURL().toExternalForm());
			imageName = (fileName + COUNTER_TYPE.CPU_USAGE_AVERAGE);
			// Second chart: the CPU usage average counter over the request's second date range and
			// filter.
			final File cpuPercentImage = createLineChartImage(reportVid, imageName, request.getFromDate2(),
					request.getToDate2(), COUNTER_TYPE.CPU_USAGE_AVERAGE, request.getFilter2(), request.getClientZone());
			reportDto.setCpuUsagePercentChart(cpuPercentImage.toURI().toURL().toExternalForm());
			context.putVariable("monitoringReport", reportDto);

			// The PDF is written before any chart file is removed, because rendering reads the
			// images through the URLs stored in the DTO.
			final GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);

			// Chart files are deleted only after the report exists. The exists checks skip the
			// delete call for a file that is already gone.
			if (cpuGhzImage.exists()) {
				cpuGhzImage.delete();
			}
			if (cpuPercentImage.exists()) {
				cpuPercentImage.delete();
			}

			return new CreateReportResponse(report);
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * VM performance report with three charts: CPU usage average, memory usage average and disk
	 * usage average. Each chart reads its own date range and filter (the first, second and third
	 * sets) from the request.
	 */
	private CreateReportResponse processVmReport(final MonitoringReport mr, final CreateMonitoringReportRequest request)
			throws VmwareMonitoringServiceException {
		try {
			try {
				final String reportVid = request.getReportVid();
				final DateTimeZone clientZone = request.getClientZone();
				final ReportVmPerformanceInfoDto reportDto = new ReportVmPerformanceInfoDto();
				final DateTime nowTz = new DateTime().withZone(clientZone);
				final String reportType = Lang.get("monitoring.report.vm.performance.report");
				final String reportTypeEnglish = Lang.getEnglish("monitoring.report.vm.performance.report");
				final String fileName = createFileName(reportTypeEnglish, nowTz);
				final TemplatingContext context = new TemplatingContext();
				final SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_VM_PERFORMANCE_REPORT);
				reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType,
						RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3())));
				// summary
				final MonitoringVmPerformanceSummaryDto summaryDto = vmwareMonitoringReportServiceIntegration
						.getReportSummary(reportVid);
				reportDto.setSummaryDto(summaryDto);
				// setting
				final MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
						.getReportSetting(reportVid, clientZone);
				settingDto.setAddedTimestamp(
						RenderingUtils.prettyDate(settingDto.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3()))
						.setTypeTitle(reportType);
				reportDto.setSettingDto(settingDto);
				// chart
				String imageName = (fileName + COUNTER_TYPE.CPU_USAGE_AVERAGE);
				final File cpuGhzImage = createLineChartImage(reportVid, imageName, request.getFromDate1(),
						request.getToDate1(), COUNTER_TYPE.CPU_USAGE_AVERAGE, request.getFilter1(), request.getClientZone());
				reportDto.setCpuUsagePercentChart(cpuGhzImage.toURI().toURL().toExternalForm());
				imageName = (fileName + COUNTER_TYPE.MEMORY_USAGE_AVERAGE);
				final File memoryImage = createLineChartImage(reportVid, imageName, request.getFromDate2(),
						request.getToDate2(), COUNTER_TYPE.MEMORY_USAGE_AVERAGE, request.getFilter2(), request.getClientZone());
				reportDto.setMemoryUsagePercentChart(memoryImage.toURI().toURL().toExternalForm());
				imageName = (fileName + COUNTER_TYPE.DISK_USAGE_AVERAGE);
				final File diskImage = createLineChartImage(reportVid, imageName, request.getFromDate3(),
						request.getToDate3(), COUNTER_TYPE.DISK_USAGE_AVERAGE, request.getFilter3(), request.getClientZone());
				reportDto.setDiskUsagePercentChart(diskImage.toURI().toURL().toExternalForm());
				context.putVariable("monitoringReport", reportDto);

				// Rendering happens while all three PNGs still exist; they are removed only
				// afterwards.
				final GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);

				if (cpuGhzImage.exists()) {
					cpuGhzImage.delete();
				}
				if (memoryImage.exists()) {
					memoryImage.delete();
				}
				if (diskImage.exists()) {
					diskImage.delete();
				}
				return new CreateReportResponse(report);
			} catch (final Throwable t) {
				throw new VmwareMonitoringServiceException(t);
			}
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Datastore capacity report: header, summary with a readable capacity, settings, and one table
	 * row per datastore of the report.
	 */
	private CreateReportResponse processDatastoreReport(final MonitoringReport mr, final DateTimeZone clientZone)
			throws VmwareMonitoringServiceException {
		try {
			final String reportVid = InventoryTypeService.toVid(mr);
			final ReportDatastoreCapacityInfoDto reportDto = new ReportDatastoreCapacityInfoDto();
			final DateTime nowTz = new DateTime().withZone(clientZone);
			final String reportType = Lang.get("monitoring.report.datastore.report");
			final String reportTypeEnglish = Lang.getEnglish("monitoring.report.datastore.report");
			final TemplatingContext context = new TemplatingContext();
			final SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_DATASTORE_REPORT);
			reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType,
					RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3())));
			// summary
			final MonitoringDatastoreCapacitySummaryDto summaryDto = vmwareMonitoringReportServiceIntegration
					.getReportSummary(reportVid);
			// The readable capacity string is derived from the summary's raw capacity and stored
			// on the same summary object before it goes into the DTO.
			summaryDto.setCapacityPrettyBytes(RenderingUtils.prettyBytes(summaryDto.getCapacity()));
			reportDto.setSummaryDto(summaryDto);
			// setting
			final MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
					.getReportSetting(reportVid, clientZone);
			settingDto.setAddedTimestamp(
					RenderingUtils.prettyDate(settingDto.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3()))
					.setTypeTitle(reportType);
			reportDto.setSettingDto(settingDto);

			// datastore
			final List<MonitoringReportDatastoreCapacity> datastores = vmwareMonitoringReportService
					.getReportDatastoreCapacity(mr.getId());
			// The datastore rows are loaded by the report's numeric id, not by its vid.
			reportDto.setDatastoreDtos(convertToDatastoreCapacityDto(datastores));
			context.putVariable("monitoringReport", reportDto);

			return new CreateReportResponse(writer.write(createFileName(reportTypeEnglish, nowTz), OUTPUT_TYPE.PDF, data));
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Renders one time-series chart to a PNG file. It first creates the target file, then fetches
	 * the data, builds a chart with empty title and axis labels, restyles it and draws it at 720
	 * by 200 pixels. The returned file is the one created at the start.
	 */
	private File createLineChartImage(final String reportVid, final String fileName, final DateTime fromDate,
			final DateTime toDate, final COUNTER_TYPE counterType, final MONITORING_DATE_FILTER filter,
			final DateTimeZone clientZone) throws VmwareMonitoringServiceException {
		try {
			// The file is created in the report-data folder before any data is fetched. The name
			// passed in is the prefix and .png is the suffix.
			final File imageFile = CommonUtils.createUniqueFile(storageFolderService.getFolder("report-data"), fileName,
					IMAGE_REPORT_SUFFIX);
			final XYDataset dataset = createDataset(reportVid, fromDate, toDate, counterType, filter, clientZone);
			final JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "", dataset);

			// createJFreeTheme is declared to return a ChartTheme. The cast to StandardChartTheme
			// gives access to the font getters and setters used below.
			final StandardChartTheme chartTheme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
			Font font;
			// Loads a TrueType font from the classpath. Try-with-resources closes the stream as
			// soon as the Font has been created.
			try (InputStream is = this.getClass().getClassLoader()
					.getResourceAsStream("fonts/DroidSansFallbackFull-H-01.ttf")) {
				font = Font.createFont(Font.TRUETYPE_FONT, is);
			}

			final Font oldExtraLargeFont = chartTheme.getExtraLargeFont();
			final Font oldLargeFont = chartTheme.getLargeFont();
			final Font oldRegularFont = chartTheme.getRegularFont();
			final Font oldSmallFont = chartTheme.getSmallFont();

			// Each theme slot keeps its old style and size but takes the loaded face. For example,
			// a bold 14-point slot stays bold at 14 points. getSize returns an int, which widens
			// to float, so the deriveFont(int style, float size) overload is used.
			final Font extraLargeFont = font.deriveFont(oldExtraLargeFont.getStyle(), oldExtraLargeFont.getSize());
			final Font largeFont = font.deriveFont(oldLargeFont.getStyle(), oldLargeFont.getSize());
			final Font regularFont = font.deriveFont(oldRegularFont.getStyle(), oldRegularFont.getSize());
			final Font smallFont = font.deriveFont(oldSmallFont.getStyle(), oldSmallFont.getSize());

			chartTheme.setExtraLargeFont(extraLargeFont);
			chartTheme.setLargeFont(largeFont);
			chartTheme.setRegularFont(regularFont);
			chartTheme.setSmallFont(smallFont);
			// Applying the theme restyles the whole chart. The custom renderer and plot settings
			// therefore come after it, so they are what the image shows.
			chartTheme.apply(chart);
			final XYPlot plot = (XYPlot) chart.getPlot();
			// A new renderer replaces the chart's default. It draws series 0, the only series
			// createDataset adds, as a blue line with no point shapes and no legend entry.
			final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
			renderer.setSeriesPaint(0, Color.BLUE);
			renderer.setDefaultShapesVisible(false);
			renderer.setSeriesVisibleInLegend(0, false);
			plot.setRenderer(renderer);
			plot.setBackgroundPaint(Color.WHITE);
			plot.setOutlineVisible(false);
			plot.setDomainCrosshairVisible(false);

			final int width = 720;
			final int height = 200;

			// The chart is drawn into a 720 by 200 pixel image, and ImageIO then encodes that
			// image as PNG into the file created earlier.
			final BufferedImage image = chart.createBufferedImage(width, height);

			ImageIO.write(image, "PNG", imageFile);

			return imageFile;
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Requests line-chart data for a VMware vid, counter and filter, sending the date range as
	 * epoch milliseconds. The result becomes one unnamed TimeSeries inside a TimeSeriesCollection.
	 * Values and date-times are read by the same index, so getDateTimes must hold at least as many
	 * entries as getValues.
	 */
	private XYDataset createDataset(final String reportVid, final DateTime fromDate, final DateTime toDate,
			final COUNTER_TYPE counterType, final MONITORING_DATE_FILTER filter, final DateTimeZone clientZone)
			throws VmwareMonitoringServiceException {
		try {
			final CollectReportChartDataRequest request = new CollectReportChartDataRequest().setVid(reportVid)
					.setCounterType(counterType).setFilter(filter).setHvType(HvType.VMWARE).setFromDate(fromDate.getMillis())
					.setToDate(toDate.getMillis());
			final MonitoringLineChartResponse lineChartData = monitoringReportService.getLineChartData(request);

			final TimeSeriesCollection dataset = new TimeSeriesCollection();
			final TimeSeries series1 = new TimeSeries("");

			DateTime startInterval = null;
			for (int i = 0; i < lineChartData.getValues().size(); i++) {
				final DateTime intervalTime = lineChartData.getDateTimes().get(i);
				if (i == 0) {
					startInterval = intervalTime;
				} else {
					final DateTime endInterval = getEndInterval(startInterval, filter, fromDate, toDate);
					if (intervalTime.getMillis() > startInterval.getMillis()
							&& intervalTime.getMillis() < endInterval.getMillis()) {
					} else {
						if (intervalTime.getMillis() >= endInterval.getMillis()) {
							startInterval = endInterval;
						}
					}
				}
				// Each point is keyed by its millisecond. addOrUpdate replaces the value when two
				// points share a millisecond, so a duplicate timestamp keeps the later value. An
				// empty response yields a dataset with one empty series.
				series1.addOrUpdate(new Millisecond(new Date(intervalTime.getMillis())), lineChartData.getValues().get(i));
			}
			dataset.addSeries(series1);
			return dataset;
		} catch (final Throwable t) {
			throw new VmwareMonitoringServiceException(t);
		}
	}

	/**
	 * Returns startInterval plus a step chosen by the filter: 5 minutes for HOUR, 1 hour for DAY,
	 * 1 day for WEEK, 2 days for MONTH and 1 month for YEAR. For CUSTOM the step follows the
	 * length of the requested range.
	 */
	private DateTime getEndInterval(final DateTime startInterval, final MONITORING_DATE_FILTER filter,
			final DateTime fromDate, final DateTime toDate) {

		DateTime endInterval = null;

		switch (filter) {
		case HOUR:
			endInterval = startInterval.plusMinutes(5);
			break;
		case DAY:
			endInterval = startInterval.plusHours(1);
			break;
		case WEEK:
			endInterval = startInterval.plusDays(1);
			break;
		case MONTH:
			endInterval = startInterval.plusDays(2);
			break;
		case YEAR:
			endInterval = startInterval.plusMonths(1);
			break;
		case CUSTOM:
			// Counts whole days from fromDate to one day past toDate, so the last day counts as
			// part of the range. A toDate six days after fromDate, at the same time of day, gives
			// 7 and a 1-day step. A toDate equal to fromDate gives 1, which falls to the 1-hour
			// step. A span of 20 days gives 2-day steps, and 45 days gives 1-month steps.
			final int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
			if (betweenDays > 1 && betweenDays <= 7) {
				endInterval = startInterval.plusDays(1);
			} else if (betweenDays > 7 && betweenDays <= 30) {
				endInterval = startInterval.plusDays(2);
			} else if (betweenDays > 30) {
				endInterval = startInterval.plusMonths(1);
			} else {
				endInterval = startInterval.plusHours(1);
			}
			break;
		}
		return endInterval;
	}

	private List<MonitoringReportDatastoreDto> convertToDatastoreCapacityDto(
			final List<MonitoringReportDatastoreCapacity> datastores) {
		final List<MonitoringReportDatastoreDto> dtos = new ArrayList<>();
		MonitoringReportDatastoreDto dto = null;
		for (final MonitoringReportDatastoreCapacity ds : datastores) {
			// Used space is capacity minus free space; for example, a capacity of 500 with 120
			// free gives 380. The result is stored both raw and as a formatted string.
			final Long usedSpace = ds.getCapacity() - ds.getFreeSpace();
			// Capacity, free space and used space are all formatted with the DATA_SIZE.GB unit
			// argument. The percent field is filled from ds.getUsedSpace() on the row.
			dto = new MonitoringReportDatastoreDto().setDatastoreName(ds.getDatastoreName())
					.setCapacityPrettyBytes(
							RenderingUtils.prettyBytes(null, ds.getCapacity(), RenderingUtils.DATA_SIZE.GB))
					.setFreeSpacePrettyBytes(
							RenderingUtils.prettyBytes(null, ds.getFreeSpace(), RenderingUtils.DATA_SIZE.GB))
					.setPercentUsedSpace(ds.getUsedSpace()).setUsedSpace(usedSpace)
					.setUsedSpacePrettyBytes(RenderingUtils.prettyBytes(null, usedSpace, RenderingUtils.DATA_SIZE.GB))
					.setCountVms(ds.getCountVms());
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Assembles the header shared by all five reports. It holds the logo path from the branding
	 * resolver, the given timestamp, the fixed icon position, and the report name and type as its
	 * two lines.
	 */
	private HeaderInfoDto buildHeaderInfo(final String rpName, final String rpType, final String timestamp)
			throws MalformedURLException {
		return new HeaderInfoDto().setLogo(brandingResolver.getLogoPath()).setTimestamp(timestamp)
				.setIconPos(ICON_FILE_REPORT).setLine1(rpName).setLine2(rpType);
	}

	@NotNull
	private static String createFileName(final String reportType, final DateTime dateTime) {
		String fileName;
		final String timestamp = RenderingUtils.prettyDateEn(dateTime, LocaleUtils.getTimestampFormat3En());
		fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
		fileName = RenderingUtils.renderFilename(fileName, "_");
		return fileName;
	}

}
