/*
 * Builds the CSV content of VMware monitoring reports. create loads the stored report by its vid
 * and picks one of three builders by report type: infrastructure, protection or datastore. Each
 * builder assembles a list of string rows: a localized header, a name-and-date row, then rows
 * fetched from the report service or its integration by report id or vid. generateReport hands
 * those rows to the CSV-capable writers that init collected at startup. The file name comes from
 * the English report title and the current time in the client's zone, and every failure is wrapped
 * in VmwareMonitoringReportServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringDatastoreCapacitySummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringInfrastructureOverviewSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringProtectionReportSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class VmwareMonitoringCsvDataCollectorOperation {
	
	@Autowired
	private VmwareMonitoringReportService vmwareMonitoringReportService;
	
	@Autowired
	private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	/**
	 * Writer beans keyed by bean name, filled once by init; generateReport iterates it, so it must
	 * be set before any report is created.
	 */
	private Map<String, ReportWriter> writerStrategyBeans;
	
	@PostConstruct
	public void init() throws Exception {
		// Only singleton ReportWriter beans are collected, and allowEagerInit false keeps Spring
		// from initializing lazy or factory beans just to check their type.
		writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
	}
	
	/**
	 * Catches Throwable, so the unsupported-type exception below and the builders' own
	 * VmwareMonitoringReportServiceException both reach the caller wrapped once more.
	 */
	public CreateReportResponse create(CreateMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
		try {
			final DateTimeZone clientZone = request.getClientZone();
			
			final MonitoringReport mr = vmwareMonitoringReportService.getByVid(request.getReportVid());
			
			// Only INFRASTRUCTURE, PROTECTION and DATASTORE have CSV builders here; any other
			// report type falls to default.
			switch (mr.getType()) {
				case INFRASTRUCTURE:
					return processInfrastructureOverviewReport(mr, clientZone);
				case PROTECTION:
					return processProtectionOverviewReport(mr, clientZone);
				case DATASTORE:
					return processDatastoreReport(mr, clientZone);
				default:
					throw new FeatureNotSupportedException("Feature not supported");
			}
		} catch (Throwable t) {
			throw new VmwareMonitoringReportServiceException(t);
		}
	}
	
	private CreateReportResponse processInfrastructureOverviewReport(MonitoringReport mr, DateTimeZone clientZone) throws VmwareMonitoringReportServiceException {
		try {
			/* Generate file name */
			final DateTime nowTz = new DateTime().withZone(clientZone);
			
			final List<String[]> rows = new ArrayList<>();
			
			// Fourteen columns; later rows leave cells empty so each value falls under its
			// heading, and shorter rows, such as the next one, simply end early.
			final String[] header = {
				Lang.get("monitoring.report.name"),
				Lang.get("monitoring.report.added.title"),
				Lang.get("monitoring.report.vcenters"),
				Lang.get("monitoring.report.datacenters"),
				Lang.get("monitoring.report.clusters"),
				Lang.get("monitoring.report.hosts"),
				Lang.get("monitoring.report.cores"),
				Lang.get("monitoring.report.vms"),
				Lang.get("monitoring.report.physicalcpu"),
				Lang.get("monitoring.report.physicalmemory"),
				Lang.get("monitoring.report.datastorecapacity"),
				Lang.get("monitoring.report.vcpus"),
				Lang.get("monitoring.report.vcpus.cores"),
				Lang.get("monitoring.report.vcpus.vms")
				};
			rows.add(header);
			
			// Two-cell row: the localized report title, not the report's stored name, followed by
			// the added time shifted into the client's zone.
			rows.add(new String[] {
				Lang.get("monitoring.report.infrastructure.overview"),
				RenderingUtils.prettyDate(mr.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3())
			});
			
			// vCenter rows come before host rows; both lists are looked up by the report's
			// database id, not its vid.
			final List<MonitoringReportInfrastructureVCenter> vCenters = vmwareMonitoringReportService.getReportInfrastructureVCenter(mr.getId());
			rows.addAll(buildInfrastructureVcenterRows(vCenters));
			
			final List<MonitoringReportInfrastructureHost> hosts = vmwareMonitoringReportService.getReportInfrastructureHost(mr.getId());
			rows.addAll(buildInfrastructureHostRows(hosts));
			
			// The report-type part of the file name is always the English title, while nowTz gives
			// the timestamp in the client's zone.
			return new CreateReportResponse(generateReport(
					createFileName(Lang.getEnglish("monitoring.report.infrastructure.overview"),
							nowTz), new ReportCsvSourceDataDto(rows)));
		} catch (Throwable t) {
			throw new VmwareMonitoringReportServiceException(t);
		}
	}
	
	/**
	 * Chooses the summary row layout from the DTO's runtime class; the protection and datastore
	 * layouts put their counts under that report's header columns. A null DTO or any other class
	 * gives null.
	 */
	private String[] buildReportSummaryRow(final MonitoringReportSummaryDto summaryDto) {
		if (summaryDto instanceof MonitoringInfrastructureOverviewSummaryDto) {
			final MonitoringInfrastructureOverviewSummaryDto dto = (MonitoringInfrastructureOverviewSummaryDto)summaryDto;
			return new String[] {
				"", "", "",
				String.valueOf(dto.getCountVCenters()),
				String.valueOf(dto.getCountDataCenters()),
				String.valueOf(dto.getCountClusters()),
				String.valueOf(dto.getCountHosts()),
				"",
				String.valueOf(dto.getCountVms()) 
			};
		} else if (summaryDto instanceof MonitoringProtectionReportSummaryDto) {
			/*
			 * Protection Report Summary
			 */
			final MonitoringProtectionReportSummaryDto dto = (MonitoringProtectionReportSummaryDto) summaryDto;

			// Cells 2 and 3 sit under the protected and unprotected VM headings of the protection
			// report.
			return new String[] {
				"", "",
				String.valueOf(dto.getCountProtectedVms()),
				String.valueOf(dto.getCountUnprotectedVms())
			};
		} else if (summaryDto instanceof MonitoringDatastoreCapacitySummaryDto) {
			final MonitoringDatastoreCapacitySummaryDto dto = (MonitoringDatastoreCapacitySummaryDto) summaryDto;

			// The datastore count falls under the Datastore heading and the total capacity under
			// Capacity; three empty cells skip free, used and percent, and the VM count lands in
			// the last column.
			return new String[] {
				"", "",
				String.valueOf(dto.getCountDatastores()),
				RenderingUtils.prettyBytes(dto.getCapacity()),
				"", "", "",
				String.valueOf(dto.getCountVms())
			};
		} else {
			return null;
		}
	}
	
	/**
	 * Returns an empty list when there are no vCenters, so the section label row is also left out.
	 */
	private List<String[]> buildInfrastructureVcenterRows(List<MonitoringReportInfrastructureVCenter> vCenters) {
		final List<String[]> rows = new ArrayList<>();
		
		if (!vCenters.isEmpty()) {
			// Section label in column 0, padded with empty cells.
			rows.add(new String[] {
				Lang.get("monitoring.report.vcenter.servers"),
				"","","","","","","","","",""
			});
		}
		
		for (final MonitoringReportInfrastructureVCenter vc : vCenters) {
			// From index 2, the name and the datacenter, cluster and host counts follow the
			// header; index 6 (cores) stays empty, then VMs, CPU GHz, memory rendered with the GB
			// unit and capacity with the TB unit.
			rows.add(new String[] {
				"", "",
				vc.getName(),
				String.valueOf(vc.getCountDataCenters()),
				String.valueOf(vc.getCountClusters()),
				String.valueOf(vc.getCountHosts()),
				"",
				String.valueOf(vc.getCountVms()),
				String.valueOf(vc.getCpuGHz()),
				String.valueOf(RenderingUtils.prettyBytes(null, vc.getMemoryGB(), RenderingUtils.DATA_SIZE.GB)),
				String.valueOf(RenderingUtils.prettyBytes(null, vc.getCapacityTB(), RenderingUtils.DATA_SIZE.TB))
			});
		}
		
		return rows;
	}
	
	/**
	 * Same shape as the vCenter section: a label row only when hosts exist, then one row per host.
	 */
	private List<String[]> buildInfrastructureHostRows(List<MonitoringReportInfrastructureHost> hosts) {
		final List<String[]> rows = new ArrayList<>();
		
		if (!hosts.isEmpty()) {
			rows.add(new String[] {
				Lang.get("monitoring.report.hosts.allocation"),
				"","","","","","","","","","","","","",
			});
		}
		
		for (final MonitoringReportInfrastructureHost host : hosts) {
			// A host without a vCenter name shows "- " in the vCenters column; its own name goes
			// under Hosts at index 5, followed by cores and VMs, the physical CPU, memory and
			// capacity cells stay empty, and the last three cells hold the vCPU figures.
			rows.add(new String[] {
				"", "",
				host.getVcName() != null ? host.getVcName() : "- ",
				"", "",
				host.getName(),
				String.valueOf(host.getCpuCores()),
				String.valueOf(host.getCountVms()),
				"", "", "",
				String.valueOf(host.getCountCpus()),
				String.valueOf(host.getCpuPerCores()),
				String.valueOf(host.getCpuPerVMs())
			});
		}
		
		return rows;
	}
	
	@SuppressWarnings("unchecked")
	private GeneratedReport generateReport(String fileName, SourceDataDto data) throws ReportingServiceException {
		GeneratedReport report = null;
		
		/* Choose writer strategy */
		for (ReportWriter writer : writerStrategyBeans.values()) {
			// Every writer whose supports(CSV) is true writes the data, and the one iterated last
			// supplies the result; if none supports CSV the method returns null.
			if (writer.supports(ReportingConstants.OUTPUT_TYPE.CSV)) {
				report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
			}
		}
		
		return report;
	}
	
	/*
	 * Protection Module
	 */
	
	private CreateReportResponse processProtectionOverviewReport(MonitoringReport mr, DateTimeZone clientZone) throws VmwareMonitoringReportServiceException {
		try {
			/* Generate file name */
			final String reportVid = InventoryTypeService.toVid(mr);
			final DateTime nowTz = new DateTime().withZone(clientZone);
			
			final List<String[]> rows = new ArrayList<>();
			
			// Eight columns; the protected and unprotected headings join two localized strings
			// with a space.
			final String[] header = {
				Lang.get("monitoring.report.name"),
				Lang.get("monitoring.report.added.title"),
				Lang.get("monitoring.report.protected.title") + " " + Lang.get("monitoring.report.vms"),
				Lang.get("monitoring.report.unprotected.title") + " " + Lang.get("monitoring.report.vms"),
				Lang.get("monitoring.report.hosts"),
				Lang.get("monitoring.report.vms"),
				Lang.get("monitoring.report.licensed.title"),
				Lang.get("monitoring.report.involve.backup.title") 
			};
			rows.add(header);
			
			// Unlike the infrastructure report, this row carries the report's own stored name.
			rows.add(new String[] {
				mr.getName(),
				RenderingUtils.prettyDate(mr.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3())
			});
			
			// The cast expects a protection summary for this vid; any other type throws
			// ClassCastException, which the catch below wraps.
			final MonitoringProtectionReportSummaryDto summaryDto = 
					(MonitoringProtectionReportSummaryDto) vmwareMonitoringReportServiceIntegration.getReportSummary(reportVid);
			rows.add(buildReportSummaryRow(summaryDto));
			
			final List<MonitoringReportProtectionHost> hosts = vmwareMonitoringReportService.getReportProtectionHost(mr.getId());
			rows.addAll(buildProtectionHostRows(hosts));
			
			return new CreateReportResponse(generateReport(
					createFileName(Lang.getEnglish("monitoring.report.protection.report"),
							nowTz), new ReportCsvSourceDataDto(rows)));
		} catch (Throwable t) {
			throw new VmwareMonitoringReportServiceException(t);
		}
	}

	/*
	 * Datastore Report Module
	 */
	private CreateReportResponse processDatastoreReport(MonitoringReport mr, DateTimeZone clientZone)
			throws VmwareMonitoringReportServiceException {
		try {
			/* Generate file name */
			final String reportVid = InventoryTypeService.toVid(mr);
			final DateTime nowTz = new DateTime().withZone(clientZone);

			final List<String[]> rows = new ArrayList<>();

			final String[] header = {
				Lang.get("monitoring.report.name"),
				Lang.get("monitoring.report.added.title"),
				Lang.get("monitoring.report.datastore"),
				Lang.get("monitoring.report.capacity.GB"),
				Lang.get("monitoring.report.freespace.GB"),
				Lang.get("monitoring.report.usedspace.GB"),
				Lang.get("monitoring.report.usedspace.percent"),
				Lang.get("monitoring.report.vm.count")
			};
			rows.add(header);

			rows.add(new String[] {
				mr.getName(),
				RenderingUtils.prettyDate(mr.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat3())
			});
			
			// Same cast pattern as the protection report, here expecting the datastore summary.
			final MonitoringDatastoreCapacitySummaryDto summaryDto = 
					(MonitoringDatastoreCapacitySummaryDto) vmwareMonitoringReportServiceIntegration.getReportSummary(reportVid);
			rows.add(buildReportSummaryRow(summaryDto));

			final List<MonitoringReportDatastoreCapacity> rpDatastores = vmwareMonitoringReportService.getReportDatastoreCapacity(mr.getId());
			rows.addAll(buildDatastoreCapacityRows(rpDatastores));

			return new CreateReportResponse(
					generateReport(
					createFileName(Lang.getEnglish("monitoring.report.datastore.report"), nowTz),
					new ReportCsvSourceDataDto(rows)));
		} catch (Throwable t) {
			throw new VmwareMonitoringReportServiceException(t);
		}
	}

	/*
	 * Protection host rows
	 */
	private List<String[]> buildProtectionHostRows(List<MonitoringReportProtectionHost> hosts) {
		final List<String[]> rows = new ArrayList<>();

		for (final MonitoringReportProtectionHost host : hosts) {
			// Four empty cells push the host name under Hosts; the licensed flag drives the
			// licence cell (licensed title or capitalized none) and the backup cell (capitalized
			// yes or no).
			rows.add(new String[] {
				"", "", "", "",
				host.getHostName(),
				host.getVmName(), 
				host.getLicensed() ? Lang.get("monitoring.report.licensed.title"): StringUtils.capitalize(Lang.get("common.none")),
				host.getLicensed() ? StringUtils.capitalize(Lang.get("common.yes")): StringUtils.capitalize(Lang.get("common.no"))
			});
		}

		return rows;
	}

	private List<String[]> buildDatastoreCapacityRows(List<MonitoringReportDatastoreCapacity> datastores) {
		final List<String[]> rows = new ArrayList<>();

		for (MonitoringReportDatastoreCapacity ds : datastores) {

			// Computed from the two getters: for example, capacity 500 and free space 120 give 380
			// in the same units. The result is rendered with the GB unit, while getUsedSpace fills
			// the percentage column.
			Long usedSpace = ds.getCapacity() - ds.getFreeSpace();

			// A null used percentage becomes an empty cell.
			rows.add(new String[] {
				"", "", 
				ds.getDatastoreName(),
				RenderingUtils.prettyBytes(ds.getCapacity()),
				RenderingUtils.prettyBytes(ds.getFreeSpace()),
				RenderingUtils.prettyBytes(null, usedSpace, RenderingUtils.DATA_SIZE.GB),
				ds.getUsedSpace() !=null ? ds.getUsedSpace().toString() : "",
				ds.getCountVms().toString()
			});
		}

		return rows;
	}

	/*
	 * Utils
	 */
	private static @NotNull String createFileName (final String reportType, final DateTime dateTime) {
		// The timestamp is always formatted in English; the overall pattern is looked up through
		// Lang.get with the type and timestamp as its two arguments.
		final String timestamp = RenderingUtils.prettyDateEn(dateTime, LocaleUtils.getTimestampFormat3En());
		String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);

		/* Check for illegal characters */
		fileName = RenderingUtils.renderFilename(fileName, "_");

		return fileName;
	}
}
