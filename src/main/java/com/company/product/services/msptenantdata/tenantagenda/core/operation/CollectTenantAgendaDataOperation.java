/*
 * Collects one tenant's agenda data, either in this process or from a remote tenant, and hands
 * collected data to a save service. Both collect paths build the same request: the latest-updated
 * info from collectTenantAgendaDataService, or an empty request when that is null, then the
 * configured limit and the tenant's current agenda total. The local path passes it to
 * collectTenantAgendaDataService.collect; the remote path sends it through mspPreLoadService and
 * turns the reply into TenantAgendaCollectedData with the static converter. Any Throwable in
 * either collect path becomes a failed response instead of an exception.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagement;
import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CollectTenantAgendaDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantAgendaDataOperation implements CollectTenantDataOperationIntegration {

	/**
	 * Name under which the component is registered; with prototype scope, each lookup of this name
	 * creates a new instance.
	 */
	public static final String BEAN_NAME = "CollectTenantAgendaDataOperation";

	/**
	 * The Alerter bean is chosen by the qualifier name AlerterMtDataCollect; being protected,
	 * subclasses share it.
	 */
	@Autowired
	@Qualifier("AlerterMtDataCollect")
	protected Alerter alerter;

	@Autowired
	private MspPreLoadService mspPreLoadService;

	/**
	 * Provides the latest-updated request, the limit and, on the local path, the collection
	 * itself.
	 */
	@Autowired
	private CollectTenantAgendaDataService collectTenantAgendaDataService;

	@Autowired
	private SaveCollectedTenantAgendaDataService saveCollectedTenantAgendaDataService;

	@Autowired
	private TenantAgendaService tenantAgendaService;

	/**
	 * Selected by bean name; read only by collectRemoteTenant for the remote wait time.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Builds the collect request and runs the collection in this process through
	 * collectTenantAgendaDataService.collect, returning its response unchanged.
	 */
	@Override
	public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
		try {
			TenantAgendaCollectRequest collectInfoRequest = collectTenantAgendaDataService.getLatestUpdated(request.getTenantId());
			// A null from getLatestUpdated is replaced by an empty request, so the two setters
			// below never act on null.
			if(collectInfoRequest == null) {
				collectInfoRequest = new TenantAgendaCollectRequest();
			}

			// Limit and total are set on every call, overriding any values getLatestUpdated may
			// have put in the request.
			collectInfoRequest.setLimit(collectTenantAgendaDataService.getTenantDataCollectAgendaLimit());
			collectInfoRequest.setTotalRecords(tenantAgendaService.getTotalTenantAgendasByTenant(request.getTenantId()));

			return collectTenantAgendaDataService.collect(collectInfoRequest);
		} catch (Throwable t) {
			return TenantDataCollectResponse.failedWithException(t);
		}
	}

	/**
	 * Builds the same request as the local path, but fetches the data through
	 * mspPreLoadService.getDataFrom with the tenant id, addressed by the simple name of
	 * TenantAgendaManagement and the operation name collectTenantAgendaData, with converter
	 * applied to the reply.
	 */
	@Override
	public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
		try {
			TenantAgendaCollectRequest collectInfoRequest = collectTenantAgendaDataService.getLatestUpdated(request.getTenantId());
			if(collectInfoRequest == null) {
				collectInfoRequest = new TenantAgendaCollectRequest();
			}

			collectInfoRequest.setLimit(collectTenantAgendaDataService.getTenantDataCollectAgendaLimit());
			collectInfoRequest.setTotalRecords(tenantAgendaService.getTotalTenantAgendasByTenant(request.getTenantId()));

			// wait time setting is in minutes
			TenantAgendaCollectedData collectedData = mspPreLoadService.getDataFrom(TenantAgendaManagement.class.getSimpleName(), "collectTenantAgendaData",
					request.getTenantId(), 60000 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config",
							CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME), converter, collectInfoRequest);

			// The wait given to getDataFrom was the configured minutes times 60000, with the
			// constant passed as default: 5 minutes gives 300000 ms. The product is an int, so
			// settings above 35791 minutes overflow it.
			return TenantDataCollectResponse.finish(collectedData);
		} catch (Throwable t) {
			return TenantDataCollectResponse.failedWithException(t);
		}
	}

	/**
	 * Unlike the collect methods, save has no try/catch, so exceptions from
	 * saveCollectedTenantAgendaDataService reach the caller.
	 */
	@Override
	public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
		return saveCollectedTenantAgendaDataService.save(request);
	}

	/**
	 * Static and without fields, so one instance serves every prototype instance; it unpacks the
	 * remote CollectTenantAgendaDataResponse into the agenda list, the limit and the deletable
	 * list.
	 */
	private static Function<CollectTenantAgendaDataResponse, TenantAgendaCollectedData> converter = new Function<CollectTenantAgendaDataResponse, TenantAgendaCollectedData>() {

		@Override
		public TenantAgendaCollectedData apply(CollectTenantAgendaDataResponse t) {

			return convertToTenantAgendaCollectedData(t.getTenantAgendaCollectInfoDtoList(), t.getLimit(),
					t.getAgendaDeletableDtoList());
		}

		// Maps each DTO one to one, keeping list order; a null dtoList or agendaShortInfoList
		// throws NullPointerException at stream().
		private TenantAgendaCollectedData convertToTenantAgendaCollectedData(List<TenantAgendaCollectInfoDto> dtoList, int limit, List<TenantAgendaDeletableDto> agendaShortInfoList) {

			// Fields named with an enum class are converted through DtoHelperService.convertTo to
			// that class; the rest are copied straight from the DTO getters.
			List<TenantAgendaCollectInfo> resultList  = dtoList.stream().map(dto ->{

				return new TenantAgendaCollectInfo()
						.setVid(dto.getVid())
						.setType(DtoHelperService.convertTo(TenantAgenda.TYPE.class, dto.getType()))
						.setName(dto.getName())
						.setCreatedTime(dto.getCreatedTime())
						.setRunning(dto.getRunning())
						.setAutoCreatedTime(dto.getAutoCreatedTime())
						.setAutoTimezoneStr(dto.getAutoTimezoneStr())
						.setSchUuid(dto.getSchUuid())
						.setSchSilent(dto.getSchSilent())
						.setSchCalculateFromNow(dto.getSchCalculateFromNow())
						.setSchRunNow(dto.getSchRunNow())
						.setSchRunOnce(dto.getSchRunOnce())
						.setSchRepoMaintenanceType(DtoHelperService.convertTo(TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.class, dto.getSchRepoMaintenanceType()))
						.setSchName(dto.getSchName())
						.setSchReferenceTime(dto.getSchReferenceTime())
						.setSchEffectiveDate(dto.getSchEffectiveDate())
						.setSchType(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, dto.getSchType()))
						.setSchStartTime(dto.getSchStartTime())
						.setSchEndTime(dto.getSchEndTime())
						.setSchEveryType(DtoHelperService.convertTo(ScheduleConstants.EveryType.class, dto.getSchEveryType()))
						.setSchTimezone(dto.getSchTimezone())
						.setSchEvery(dto.getSchEvery())
						.setSchTriggerItem(dto.getSchTriggerItem())
						.setSchTriggerItemSchedule(dto.getSchTriggerItemSchedule())
						.setSchTriggerRunType(DtoHelperService.convertTo(ScheduleConstants.TriggerRunType.class, dto.getSchTriggerRunType()))
						.setSchTriggerEvents(DtoHelperService.convertTo(ScheduleConstants.TriggerEvent.class, dto.getSchTriggerEvents()))
						.setSchMonthlyEveryType(DtoHelperService.convertTo(ScheduleConstants.MonthlyEveryType.class, dto.getSchMonthlyEveryType()))
						.setSchDayOfWeek(dto.getSchDayOfWeek())
						.setSchDayOfMonth(dto.getSchDayOfMonth())
						.setSchMonth(dto.getSchMonth())
						.setJobId(dto.getJobId())
						.setJobType(DtoHelperService.convertTo(Job.TYPE.class, dto.getJobType()))
						.setJobSchId(dto.getJobSchId())
						.setJobSchEnabled(dto.getJobSchEnabled())
						.setJobSchRetentionType(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, dto.getJobSchRetentionType()))
						.setOn(dto.getOn())
						.setJobSchNextTriggeredRun(dto.getJobSchNextTriggeredRun())
						.setJobSchNextTriggeredRunType(DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, dto.getJobSchNextTriggeredRunType()))
						.setJobSchNextRun(dto.getJobSchNextRun())
						.setJobSchPreviousNextRun(dto.getJobSchPreviousNextRun())
						.setJobSchPosition(dto.getJobSchPosition())
						.setJobSchCustomKeepSavepointCount(dto.getJobSchCustomKeepSavepointCount())
						.setJobSchCustomKeepSavepointType(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, dto.getJobSchCustomKeepSavepointType()))
						.setJobSchKeepImmutableSavepointCount(dto.getJobSchKeepImmutableSavepointCount())
						.setJobSchEstimatedMillis(dto.getJobSchEstimatedMillis())
						.setJobSchJobEnabledForProcessing(dto.getJobSchJobEnabledForProcessing())
						.setIdItemExecution(dto.getIdItemExecution())
						.setFinishedExecutionType(dto.getFinishedExecutionType())
						.setFinishedExecutionTargetVid(dto.getFinishedExecutionTargetVid())
						.setFinishedExecutionTargetSubVid(dto.getFinishedExecutionTargetSubVid())
						.setFinishedExecutionTitle(dto.getFinishedExecutionTitle())
						.setFinishedExecutionState(dto.getFinishedExecutionState())
						.setFinishedExecutionStarted(dto.getFinishedExecutionStarted())
						.setFinishedExecutionEnd(dto.getFinishedExecutionEnd())
						.setLastUpdated(dto.getLastUpdated());
			}).collect(Collectors.toList());
			
			// Each deletable entry keeps only five fields: vid, job schedule id, type, repository
			// maintenance type and execution item id, with the two enum fields converted the same
			// way.
			List<TenantAgendaDeletableInfo> resultShort  = agendaShortInfoList.stream().map(shortDto -> {
				return new TenantAgendaDeletableInfo()
						.setVid(shortDto.getVid())
						.setJobSchId(shortDto.getJobSchId())
						.setType(DtoHelperService.convertTo(TenantAgenda.TYPE.class, shortDto.getType()))
						.setRepoMaintenanceType(DtoHelperService.convertTo(TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.class, shortDto.getRepoMaintenanceType()))
						.setIdItemExecution(shortDto.getIdItemExecution());
			}).collect(Collectors.toList());
			
			// limit passes through from the response unchanged, alongside the two mapped lists.
			return new TenantAgendaCollectedData(resultList, limit, resultShort);
		}
	};
}
