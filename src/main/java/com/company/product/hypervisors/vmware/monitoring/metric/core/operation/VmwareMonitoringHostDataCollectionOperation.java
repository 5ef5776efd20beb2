/*
 * Collects minute-level CPU and memory statistics for VMware ESX hosts and turns them into
 * monitoring records and per-discovery-item summaries. collect delegates to
 * processCollectHostData, which loads the requested hosts and checks each one's accessibility and
 * power state. It raises events for the hosts it skips and sends the powered-on ones to
 * collectHostData for a single performance query. collectHostData parses the CSV series into
 * per-counter value lists and hands them to the three process methods, which date the values and
 * drop those too close to the last stored point. It then sums the newest entries into physical
 * memory and CPU summaries; each summary is one MonitoringMetricSummary row per report type and
 * discovery item, created when the lookup finds none.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.MONITORING_COUNTER_TYPE;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary.REPORT_TYPE;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareMonitoringHostDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {

	/**
	 * Resolver used to reattach a host inside a read closure and to look up and save
	 * MonitoringMetricSummary rows; the DAOs, alerter and monitoringService used elsewhere are
	 * inherited.
	 */
	@Autowired
	private GenericResolver gr;
		
	/**
	 * Any Throwable from the collection, checked or not and including Errors, reaches the caller
	 * wrapped in VmwareMonitoringServiceException, so callers handle only that one type.
	 */
	public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
		try {
			return processCollectHostData(request);
		} catch (Throwable t) {		
			throw new VmwareMonitoringServiceException(t);
		}
	}
	
	/**
	 * Returns an empty list when the request has no source vids or no host is powered on, yet the
	 * host-usage summary is still written whenever the DAO returns at least one host.
	 */
	private List<MonitoringCollectedData> processCollectHostData(VmwareDataCollectionRequest request) throws Exception {		
		List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
		List<String> hostVids = request.getSourceVids();	
		if (!hostVids.isEmpty()) {
			// Vids are reduced to numeric ids for the DAO lookup; the DAO result, not the vid
			// list, drives the loop below.
			List<Long> hostIds = hostVids.stream().map(InventoryTypeService::getIdFromVid).collect(Collectors.toList());
			List<MonitoringContainerDto> monitoringHostInfos = vmwareMonitoringDao.getMonitoringHostInfos(hostIds);
			List<String> hostMorIds = new ArrayList<>();
			// Maps each queried managed object id back to the host vid, because performance
			// results carry only the entity id and must be tagged with the source vid.
			Map<String, String> hostMoridMap = new HashMap<>(2); 
			List<EsxHost> hosts = new ArrayList<>();
			// Tallies stored in the HOST_USAGE summary. A host that throws before the
			// accessibility check is counted in neither, so inaccessible plus available can be
			// less than the total stored as value2.
			Integer countAvailable = 0;
			Integer countInaccessible = 0;
			for (MonitoringContainerDto dto : monitoringHostInfos) {
				EsxHost host = new EsxHost();
				host.setId(dto.getId())
					.setName(dto.getName())
					.setMorId(dto.getMorId());
				try {
					HostSystem hostSystem = VmwareUtils.createHostSystem(dto.getMorId(), request.getSi());
					// The host entity is reattached inside the resolver's read closure before
					// isAccessible is read; the Boolean comes back through the generic return and
					// is unboxed here.
					boolean isAccessible = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
						@Override
						public <T> T execute() throws Exception {
							return (T) Boolean.valueOf(gr.reattach(host).isAccessible());
						}
					});
					// Inaccessible hosts get event 277 and skip the power check, so they never
					// reach the performance query.
					if (!isAccessible) {
						countInaccessible++;
						alerter.l7info(
								Options.prefixedBy(new Identifiable[]{request.getDiscoveryItem(), host}),
								"monitoring.service.data.collection.host.inaccessible",
								new Object[0]
							);
						monitoringService.resetAndGenerateEventError277(host, TYPE.VMWARE_HOST_MONITORING.getTypeUuid());
						continue;
					} else {
						// Counted before the power state is read, so an accessible host that is
						// powered off, in standby or fails later still counts as available.
						countAvailable++;
					}
					final HostRuntimeInfo runtime = hostSystem.getRuntime();
					// A null runtime is treated as not powered on and falls through both branches
					// without any event.
					final boolean isPoweredOn = runtime != null && HostSystemPowerState.poweredOn.equals(runtime.getPowerState());
					// The three collections are filled together so hosts, mor ids and the vid map
					// stay in step for the query.
					if (isPoweredOn) {						
						hosts.add(host);
						hostMorIds.add(dto.getMorId());
						hostMoridMap.put(dto.getMorId(), InventoryTypeService.toVid(host));
					} else if (runtime != null && HostSystemPowerState.unknown.equals(runtime.getPowerState())) {
						// An unknown power state raises event 278 with a reason naming the host;
						// other non-running states such as poweredOff are skipped without an
						// event.
						monitoringService.resetAndGenerateEventError278(
								host, 
								TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
								Lang.get("monitoring.service.data.collection.nodata.reason1", new Object[]{host.getName()})
							);
					}
				} catch (Throwable t) {
					// A failure for one host, anywhere from creating the HostSystem through the
					// power check, is logged and turned into a generic event 278, and the loop
					// moves on to the next host.
					alerter.error(t);
					monitoringService.resetAndGenerateEventError278(
							host, 
							TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
							Lang.get("monitoring.service.data.collection.nodata.reason", new Object[0])
						);
				}					
			}
			// With no powered-on host, collectHostData is never called and the memory and CPU
			// summaries keep their previous values.
			if (!hostMorIds.isEmpty()) {
				List<MonitoringCollectedData> hostDatas = collectHostData(
						request.getDiscoveryItem(),
						request.getPerfMgr(), 
						hostMoridMap, 
						hostMorIds, 
						request.getCountersIdMap(),
						request.getStartTime(), 
						request.getFrequency(), 
						hosts
				);
				if (!hostDatas.isEmpty()) {
					monitoringCollectedDatas.addAll(hostDatas);
				}
			}
			
			if (monitoringHostInfos.size() > 0) {
				String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
				// Upsert by report type and discovery item vid. For example, 5 hosts with 1
				// inaccessible and 3 available store value 1, value1 3 and value2 5.
				MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid});
				if (metricSummary == null) {
					metricSummary = new MonitoringMetricSummary();
				}				
				metricSummary
					.setAdded(new DateTime())
					.setDiscoveryItemVid(diVid)
					.setType(REPORT_TYPE.HOST_USAGE)
					.setValue(countInaccessible.longValue())
					.setValue1(countAvailable.longValue())
					.setValue2((long)monitoringHostInfos.size());				
				gr.save(metricSummary);
			}
		}
		return monitoringCollectedDatas;
	}

	/**
	 * Runs one performance query for all given hosts and returns CPU percent, memory and CPU MHz
	 * records per returned entity. Summaries are saved only when there is at least one metric id
	 * to ask for and the query result is non-null. moridMap must hold a vid for every queried mor
	 * id, and countersIdMap must hold ids for the CPU usage, memory usage and CPU MHz counters.
	 */
	private List<MonitoringCollectedData> collectHostData(		
		final VmwareDiscoveryItem di,
		PerformanceManager perfMgr, 
		Map<String, String> moridMap,
		List<String> morids,
		HashMap<String, Integer> countersIdMap,	
		DateTime startTime,		
		final int frequency,
		List<EsxHost> hosts
	) throws Exception {
		DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
		alerter.l7info(
			Options.prefixedBy(new Identifiable[]{di}),
			"monitoring.service.data.collection.host.start",
			new Object[]{frequency}
		);
		List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
		
		// Any returned series whose counter is not the first, second or fourth of these is parsed
		// as memory consumed below.
		MONITORING_COUNTER_TYPE[] counterTypes = {
				MONITORING_COUNTER_TYPE.CPU_USAGE_AVERAGE,
				MONITORING_COUNTER_TYPE.MEMORY_USAGE_AVERAGE,
				MONITORING_COUNTER_TYPE.MEMORY_CONSUMED_AVERAGE,
				MONITORING_COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE
		};
		List<PerfMetricId> perfMetricIds = getPerfMetricIds(
				countersIdMap, 
				counterTypes
		);
		
		// No resolvable counter ids means no query, no no-data events and no summary updates.
		if (perfMetricIds.isEmpty()) {
			return monitoringCollectedDatas;
		}
		// Builds the query specs through the inherited helper for the HostSystem entity type at
		// the given frequency.
		final PerfQuerySpec[] perfQuerySpecs = buildPerfQuerySpecs(
				perfMetricIds, 
				20, 
				morids, 
				"HostSystem", 
				frequency
		);
		
		PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);
		
		// A null result marks every host as without data and returns before any summary is saved.
		if (perfEntityMetricBases == null) {
			for (EsxHost host: hosts) {
				logNoDataAvailable(di, host);
			}
			return monitoringCollectedDatas;
		} else {
			// Hosts missing from a non-null result get the no-data event one by one; the rest of
			// the result is still processed.
			for (EsxHost host: hosts) {
				boolean haveData = false;
				for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
					if (perfEntityMetricBase.getEntity().getVal().equals(host.getMorId())) {
						haveData = true;
					}
				}
				if (!haveData) {
					logNoDataAvailable(di, host);
				}
			}	
		}

		// Running totals across all entities: memory in the byte units of value1 and value2, CPU
		// in MHz.
		Long consumedMemorySummary = 0L; 
		Long totalMemorySummary = 0L; 
		Long cpuMhzUsedSummary = 0L; 
		Long cpuMhzTotalSummary = 0L; 
		
		for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
			
			String morid = perfEntityMetricBase.getEntity().getVal();
			String vid = moridMap.get(morid);				
			// Series values are read as comma-separated text, so the cast expects the query to
			// have asked for CSV output.
			PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV)perfEntityMetricBase;
			PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();
			
			// Counter ids are looked up per entity to route each series; unboxing needs all three
			// counters present in the map.
			int cpuUsageCounterId = countersIdMap.get(MONITORING_COUNTER_TYPE.CPU_USAGE_AVERAGE.getValue()).intValue();
			int memUsageCounterId = countersIdMap.get(MONITORING_COUNTER_TYPE.MEMORY_USAGE_AVERAGE.getValue()).intValue();
			int cpuUsageMhzCounterId = countersIdMap.get(MONITORING_COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE.getValue()).intValue();
			
			List<Double> cpuUsageValues = new ArrayList<>();
			List<Double> cpuUsageMhzValues = new ArrayList<>();
			List<Double> memUsageValues = new ArrayList<>();
			List<Long> memConsumedValues = new ArrayList<>();
			for (PerfMetricSeriesCSV csv : metricsValues) {
				// collect only the whole-host series (empty instance)
				if (csv.getId().getInstance().isEmpty() && csv.getValue()!=null && !csv.getValue().isEmpty() && !csv.getValue().equals("-1")) { 
					if (csv.getId().getCounterId() == cpuUsageCounterId) {
						// Reversing puts the last CSV value first, and only indices 0, 3, 6 and so
						// on are kept. For example, 10,20,30,40,50 becomes 50,40,30,20,10 and
						// yields 50 and 20.
						String[] sValues = csv.getValue().split(",");
						ArrayUtils.reverse(sValues);
						for (int i=0; i<sValues.length; i++) {
							if (i % 3 == 0) {
								cpuUsageValues.add(Double.parseDouble(sValues[i]));
							}
						}
					} else if (csv.getId().getCounterId() == memUsageCounterId) {
						String[] sValues = csv.getValue().split(",");
						ArrayUtils.reverse(sValues);
						for (int i=0; i<sValues.length; i++) {
							if (i % 3 == 0) {
								memUsageValues.add(Double.parseDouble(sValues[i]));
							}
						}
					} else if (csv.getId().getCounterId() == cpuUsageMhzCounterId) {
						String[] sValues = csv.getValue().split(",");	
						ArrayUtils.reverse(sValues);
						for (int i=0; i<sValues.length; i++) {
							if (i % 3 == 0) {
								cpuUsageMhzValues.add(Double.parseDouble(sValues[i]));
							}
						}
					} else {
						// Reached by any series whose counter id matches none of the three above,
						// which with the requested counters is memory consumed; values are parsed
						// as long integers.
						String[] sValues = csv.getValue().split(",");
						ArrayUtils.reverse(sValues);
						for (int i=0; i<sValues.length; i++) {
							if (i % 3 == 0) {
								memConsumedValues.add(Long.parseLong(sValues[i]));
							}
						}
					}					
				}
			}

			// Each process method returns its entries oldest first, so the last element is the
			// newest kept point.
			List<MonitoringCollectedData> cpuUsageDatas = processHostCpuUsage(vid, cpuUsageValues, startTime);
			monitoringCollectedDatas.addAll(cpuUsageDatas);
			
			List<MonitoringCollectedData> monitoringMemoryDatas = processHostMemoryUsage(vid, memUsageValues, memConsumedValues, startTime);
			monitoringCollectedDatas.addAll(monitoringMemoryDatas);

			// Only the newest memory entry that survived the duplicate check adds to the
			// discovery-item totals.
			if (!monitoringMemoryDatas.isEmpty()) {
				// value1 is consumed bytes and value2 the derived total, as set in
				// processHostMemoryUsage.
				MonitoringCollectedData collectedData = monitoringMemoryDatas.get(monitoringMemoryDatas.size() - 1);
				consumedMemorySummary = consumedMemorySummary + collectedData.getValue1();
				totalMemorySummary = totalMemorySummary + collectedData.getValue2();
			}
			
			List<MonitoringCollectedData> cpuUsageMhzDatas = processHostCpuUsageMhz(vid, cpuUsageMhzValues, startTime);
			monitoringCollectedDatas.addAll(cpuUsageMhzDatas);
			
			// The newest MHz entry is paired with the CPU-percent entry of the same source vid and
			// collected date. Each pair adds its MHz and a total derived as MHz * 100 / percent.
			// For example, 900 MHz at 45.0 adds 2000.
			if (!cpuUsageMhzDatas.isEmpty()) {
				MonitoringCollectedData cpuUsageMhzData = cpuUsageMhzDatas.get(cpuUsageMhzDatas.size() - 1);
				for (MonitoringCollectedData cpuUsagePercentData : cpuUsageDatas) {
					// Both vid and collected date must match, so when the duplicate check kept the
					// newest MHz point but dropped the CPU percent point of that minute, this
					// entity adds nothing to the CPU totals.
					if (cpuUsageMhzData.getSourceVid().equals(cpuUsagePercentData.getSourceVid()) && cpuUsageMhzData.getCollectedDate().equals(cpuUsagePercentData.getCollectedDate())) {
						cpuMhzUsedSummary = cpuMhzUsedSummary + cpuUsageMhzData.getValue().longValue();
						cpuMhzTotalSummary = cpuMhzTotalSummary + Math.round(cpuUsageMhzData.getValue().doubleValue() * 100 / cpuUsagePercentData.getValue().doubleValue());
					}
				}
			}
						
		}

		// Summaries are written even when nothing was added, so a run with no surviving entries
		// stores zeros.
		String diVid = InventoryTypeService.toVid(di);
		savePhysicalMemorySummary(diVid, consumedMemorySummary, totalMemorySummary);
		savePhysicalCpuSummary(diVid, cpuMhzUsedSummary, cpuMhzTotalSummary);

		// The finish log carries elapsed milliseconds, the number of queried hosts and the
		// frequency.
		alerter.l7info(
				Options.prefixedBy(new Identifiable[]{di}), 
				"monitoring.service.data.collection.host.finished",
				new Object[]{
					DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis(),
					morids.size(),
					frequency
				}
		);
		return monitoringCollectedDatas;
	}

	/**
	 * Turns CPU usage values, newest first, into one-hour data points dated a minute apart back
	 * from startTime. Each raw value is divided by 100, so 4523 becomes 45.23.
	 */
	private List<MonitoringCollectedData> processHostCpuUsage(final String vid, List<Double> cpuUsageValues,
			DateTime startTime) {
		List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
		// Latest stored CPU percent point for this vid relative to startTime; null means nothing
		// is stored and every value is kept.
		DateTime lastCollectedDate = monitoringCollectedDataDao.getLastCollectedDate(vid, DATA_POINT_TYPE.ONE_HOUR, COUNTER_TYPE.CPU_USAGE_AVERAGE, startTime);
		int aggregateCounter = 0;
		for (int i = 0; i < cpuUsageValues.size(); i++) {
			// Value i is dated i minutes before startTime, so index 0 gets startTime itself.
			DateTime collectedDate = startTime.plusMinutes(-i);
			long difference = 0;
			long seconds50 = 1000*50;
			if (lastCollectedDate != null) {
				difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
			}
			// A value is kept when its date equals the last stored date or lies more than 50
			// seconds after it. With startTime 10:05 and last 10:03, dates 10:05, 10:04 and 10:03
			// are kept and 10:02 is dropped.
			if (difference == 0 || difference > seconds50) {
				// The second setAggregateCounter call wins, so the stored counter is the minute of
				// the hour modulo 10, for example 7 at 10:37.
				MonitoringCollectedData cpuData = new MonitoringCollectedData() 
					.setSourceVid(vid) 
					.setCollectedDate(collectedDate) 	
					.setDataPointType(DATA_POINT_TYPE.ONE_HOUR) 
					.setCounterType(COUNTER_TYPE.CPU_USAGE_AVERAGE)
					.setCreated(DatetimeUtils.getCurrentDatetime()) 
					.setAggregateCounter(aggregateCounter) 
					.setAggregated(false) 
					.setValue(cpuUsageValues.get(i).doubleValue() / 100d) 
					.setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
				monitoringCollectedDatas.add(cpuData);
			}
		}
		// Reversed so the list runs oldest first and callers can take the newest entry from the
		// end.
		Collections.reverse(monitoringCollectedDatas);
		return monitoringCollectedDatas;
	}

	/**
	 * Uses the same dating and duplicate rule as the CPU method, but each kept value also reads
	 * memConsumedValues at the same index, so that list must be at least as long as
	 * memUsageValues.
	 */
	private List<MonitoringCollectedData> processHostMemoryUsage(final String vid, List<Double> memUsageValues, List<Long> memConsumedValues,
			DateTime startTime) {
		List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
		DateTime lastCollectedDate = monitoringCollectedDataDao.getLastCollectedDate(vid, DATA_POINT_TYPE.ONE_HOUR, COUNTER_TYPE.MEMORY_USAGE_AVERAGE, startTime);
		int aggregateCounter = 0;
		for (int i = 0; i < memUsageValues.size(); i++) {
			DateTime collectedDate = startTime.plusMinutes(-i);
			long difference = 0;
			long seconds50 = 1000*50;
			if (lastCollectedDate != null) {
				difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
			}
			if (difference == 0 || difference > seconds50) {
			
				MonitoringCollectedData memoryData = new MonitoringCollectedData() 
					.setSourceVid(vid) 
					.setCollectedDate(collectedDate) 
					.setDataPointType(DATA_POINT_TYPE.ONE_HOUR) 
					.setCounterType(COUNTER_TYPE.MEMORY_USAGE_AVERAGE)
					.setCreated(DatetimeUtils.getCurrentDatetime()) 
					.setAggregateCounter(aggregateCounter) 
					.setAggregated(false) 
					.setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
					
				// Usage is scaled by 100 as for CPU; consumed times 1024 is stored as value1, and
				// the total scales that by 100 over the percent. For example, 2097152 consumed at
				// 5000 gives 50.0, value1 2147483648 and value2 4294967296.
				double percentMemoryUsage = memUsageValues.get(i).doubleValue() / 100d;
				if (percentMemoryUsage > 0) {
					long totalMem = (long)(( memConsumedValues.get(i) * 1024 *100) / percentMemoryUsage);
					memoryData.setValue(percentMemoryUsage) 
						.setValue1(memConsumedValues.get(i) * 1024) 
						.setValue2(totalMem);
				} else {
					// A zero or negative percent would leave the total without a divisor, so all
					// three values are stored as zero instead.
					memoryData.setValue(0d).setValue1(0l).setValue2(0l);
				}
				monitoringCollectedDatas.add(memoryData);
			}
		}
		Collections.reverse(monitoringCollectedDatas);
		return monitoringCollectedDatas;
	}

	/**
	 * Logs the missing data for the host and raises event 278 with the generic no-data reason, the
	 * same event the per-host failure path raises.
	 */
	private void logNoDataAvailable(final VmwareDiscoveryItem di, final EsxHost host) {
		alerter.l7info(
			Options.prefixedBy(new Identifiable[]{di, host}),
			"monitoring.service.data.collection.log.nodata",
			new Object[0]
		);
		monitoringService.resetAndGenerateEventError278(
				host, 
				TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
				Lang.get("monitoring.service.data.collection.nodata.reason", new Object[0])
		);
	}

	/**
	 * Same dating and duplicate rule as processHostCpuUsage, but the last point comes as a DTO and
	 * the MHz value is stored unscaled.
	 */
	private List<MonitoringCollectedData> processHostCpuUsageMhz(final String vid, List<Double> cpuUsageMhzValues,
			DateTime startTime) {
		List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
		MonitoringCollectedDataDto lastMnt = monitoringCollectedDataDao.getLastCollectedData(vid, DATA_POINT_TYPE.ONE_HOUR, COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, startTime);
		int aggregateCounter = 0;
		for (int i = 0; i < cpuUsageMhzValues.size(); i++) {
			DateTime collectedDate = startTime.plusMinutes(-i);
			long difference = 0;
			long seconds50 = 1000*50;
			if (lastMnt != null) {
				// Only the collected date of the last stored point is used.
				difference = collectedDate.getMillis() - lastMnt.getCollectedDate().getMillis();
			}
			if (difference == 0 || difference > seconds50) {
				MonitoringCollectedData cpuData = new MonitoringCollectedData() 
					.setSourceVid(vid) 
					.setCollectedDate(collectedDate) 	
					.setDataPointType(DATA_POINT_TYPE.ONE_HOUR) 
					.setCounterType(COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE)
					.setCreated(DatetimeUtils.getCurrentDatetime()) 
					.setAggregateCounter(aggregateCounter) 
					.setAggregated(false) 
					.setValue(cpuUsageMhzValues.get(i)) 
					.setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
				monitoringCollectedDatas.add(cpuData);
			}
		}
		Collections.reverse(monitoringCollectedDatas);
		return monitoringCollectedDatas;
	}


	/**
	 * Upserts the PHYSICAL_MEMORY row for the discovery item: value is consumed, value1 is total
	 * minus consumed, value2 is total. For example, 6 consumed of 16 stores 10 as value1.
	 */
	private void savePhysicalMemorySummary(String diVid, Long consumedMemorySummary, Long totalMemorySummary) {
		MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid});
		if (metricSummary == null) {
			metricSummary = new MonitoringMetricSummary();
		}				
		metricSummary
			.setAdded(new DateTime())
			.setDiscoveryItemVid(diVid)
			.setType(REPORT_TYPE.PHYSICAL_MEMORY)
			.setValue(consumedMemorySummary)
			.setValue1(totalMemorySummary-consumedMemorySummary)
			.setValue2(totalMemorySummary);				
		gr.save(metricSummary);
	}

	/**
	 * Upserts the PHYSICAL_CPU row the same way with used MHz, total minus used, and total MHz;
	 * 900 used of 2000 stores 1100 as value1.
	 */
	private void savePhysicalCpuSummary(String diVid, Long cpuMhzUsedSummary, Long cpuMhzTotalSummary) {
		MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid});
		if (metricSummary == null) {
			metricSummary = new MonitoringMetricSummary();
		}				
		metricSummary
			.setAdded(new DateTime())
			.setDiscoveryItemVid(diVid)
			.setType(REPORT_TYPE.PHYSICAL_CPU)
			.setValue(cpuMhzUsedSummary)
			.setValue1(cpuMhzTotalSummary-cpuMhzUsedSummary)
			.setValue2(cpuMhzTotalSummary);				
		gr.save(metricSummary);
	}
	
}
