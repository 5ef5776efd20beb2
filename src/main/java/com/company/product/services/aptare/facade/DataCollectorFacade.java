/*
 * Serves the remote data-collection API that returns job step logs, protection sources, storage,
 * policies, protected objects and sessions. Each public method is gated by a permission, a license
 * property and a master-tenant run-as annotation. Each collects per-tenant results into one list
 * and wraps it in an AptareListDto. getRelatedTenants picks the tenant set, then a RunAsClosure
 * runs each tenant's query under that tenant's id, appending into a list shared by the loop. Job
 * step logs take a separate path: createFilter builds a one-day window and collectData converts
 * each row through JobExecutionStepLogConverter. Any Throwable is rethrown wrapped in
 * DataCollectorException.
 */
package com.company.product.services.aptare.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.aptare.DataCollectorException;
import com.company.product.api.services.aptare.DataCollectorManagement;
import com.company.product.api.services.aptare.dto.AptareListDto;
import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.aptare.core.DataCollectorService;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLogFilter;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(DataCollectorManagement.class)
public class DataCollectorFacade implements DataCollectorManagement {
	
	/**
	 * Used only by collectData to stream JobExecutionStepLog rows per tenant.
	 */
	@Autowired private GenericResolver gr;
	
	@Autowired private JobExecutionStepLogConverter jobExecutionStepLogConverter;
	
	@Autowired private MultitenancyInfoService multitenancyInfoService;
	
	@Autowired private DataCollectorService dataCollectorService;
	
	
	/**
	 * Row limit set on the filter from createFilter, and that one filter is reused for every
	 * tenant query in collectData.
	 */
	private static final int MAX_COUNT = 4000;
	
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<JobExecutionStepLogDto> getBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException {
		try {
			// The filter's one-day window is fixed here, before the tenant loop, so every tenant
			// is queried against the same lower bound.
			Filter filter = createFilter();
			
			// false selects the converter's non-daily format, which looks up savepoint expiry and
			// retention instead of duration, schedule, repository and end date.
			return collectData(filter, false);
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<JobExecutionStepLogDto> getDailyBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException {
		try {
			Filter filter = createFilter();
			
			// true selects the daily format: duration, schedule, repository and end date are
			// filled, and no savepoint lookup is made.
			return collectData(filter, true);
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public DataProtectionServerDto getDataProtectionServer() throws DataCollectorException {
		try {
			// Unlike the list methods, this makes one direct service call with no tenant loop.
			return dataCollectorService.getDataProtectionServer();
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<ProtectionSourceDto> getProtectionSources() throws DataCollectorException {
		try {
			List<ProtectionSourceDto> dtoList = new ArrayList<>();
			
			// Map keys are the tenant UUID strings passed to runAsSystemNoException, while the
			// service gets the value's getTenantId as a string, a separate identifier.
			Map<String, TenantInfo> tenants = getRelatedTenants(); 
			for (String tid : tenants.keySet()) {
				// The anonymous closure can only touch effectively final locals, so results go
				// into the outer dtoList and execute returns null.
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getProtectionSourceList(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			// The total count is just the list size, since every tenant's full list is gathered
			// with no paging.
			return new AptareListDto<ProtectionSourceDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<StorageResourceDto> getStorageResources() throws DataCollectorException {
		try {
			List<StorageResourceDto> dtoList = new ArrayList<>();

			// Same per-tenant gather as getProtectionSources, for storage resources.
			Map<String, TenantInfo> tenants = getRelatedTenants();
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getStorageResourceList(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			return new AptareListDto<StorageResourceDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<PolicyScheduleDto> getPolicySchedules() throws DataCollectorException {
		try {
			List<PolicyScheduleDto> dtoList = new ArrayList<>();

			// Same per-tenant gather, for policy schedules.
			Map<String, TenantInfo> tenants = getRelatedTenants();
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getPolicySchedules(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			return new AptareListDto<PolicyScheduleDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<PolicyTemplateDto> getPolicyTemplates() throws DataCollectorException {
		try {
			List<PolicyTemplateDto> dtoList = new ArrayList<>();

			// Same per-tenant gather, for policy templates.
			Map<String, TenantInfo> tenants = getRelatedTenants();
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getPolicyTemplateList(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			return new AptareListDto<PolicyTemplateDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<ProtectedObjectDto> getProtectedObjects() throws DataCollectorException {
		try {
			List<ProtectedObjectDto> dtoList = new ArrayList<>();

			// Same per-tenant gather, for protected objects.
			Map<String, TenantInfo> tenants = getRelatedTenants();
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getProtectedObjectList(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			return new AptareListDto<ProtectedObjectDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<ProtectionPolicyDto> getProtectionPolicies() throws DataCollectorException {
		try {
			List<ProtectionPolicyDto> dtoList = new ArrayList<>();			
			// Same per-tenant gather, for protection policies.
			Map<String, TenantInfo> tenants = getRelatedTenants();
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getProtectionPolicyList(tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			return new AptareListDto<ProtectionPolicyDto>(dtoList, dtoList.size());
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}
	
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_APTARE_REPORT_GENERATION")
	@Licensed(property = LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, value = true)
	@RunAsMasterTenant()
	public AptareListDto<SessionDto> getSessions(Long lastSessionTime) throws DataCollectorException {
		try {
			// Read once so the session window and the reported lastSessionTime come from the same
			// instant.
			DateTime current = DatetimeUtils.getCurrentDatetime();
			
			// Sessions from the past day: with current at 12:00, filterTime is 12:00 the previous
			// day.
			DateTime filterTime = current.plusDays(-1);
			
			List<SessionDto> dtoList = new ArrayList<>();			
			Map<String, TenantInfo> tenants = getRelatedTenants();
			
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						String tenantId = tenants.get(tid).getTenantId().toString();
						dtoList.addAll(dataCollectorService.getSessionList(filterTime, tenantId));
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			// Unlike the other lists this uses the one-argument constructor, with no explicit
			// count.
			AptareListDto<SessionDto> listResponse = new AptareListDto<SessionDto>(dtoList);
			// The response carries the instant the window was computed, as epoch millis.
			listResponse.setLastSessionTime(current.getMillis());
			return listResponse;
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	
	// Log entries started or finished within the last day, newest first
	private Filter createFilter() {
		DateTime current = DatetimeUtils.getCurrentDatetime();
		DateTime since = current.plusDays(-1);
		
		// GT is strict, so an entry started exactly at since is not matched by this criterion.
		FilterCriterion df1 = new FilterCriterion().setType(FilterCriterion.TYPE.GT).setName(JobExecutionStepLogFilter.STARTED.getField()).setValue(since);
		FilterCriterion df2 = new FilterCriterion().setType(FilterCriterion.TYPE.GT).setName(JobExecutionStepLogFilter.FINISHED.getField()).setValue(since);
		// OR keeps an entry that began before the window but finished inside it: with since at
		// 10:00 yesterday, a step started 09:00 and finished 10:30 passes through df2.
		FilterCriterion dateFilter = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(new FilterCriterion[]{df1, df2});
		// false on the sort gives descending order by start, and MAX_COUNT bounds each query.
		return Filter.create(new FilterCriterion[]{dateFilter}).setCount(MAX_COUNT).withSort(JobExecutionStepLogFilter.STARTED.getField(), false);
	}
	
	private AptareListDto<JobExecutionStepLogDto> collectData(Filter filter, boolean daily) throws DataCollectorException {
		try {
			// 100 is only an initial capacity and the list grows past it.
			List<JobExecutionStepLogDto> dtoList = new ArrayList<JobExecutionStepLogDto>(100);
			
			Map<String, TenantInfo> tenants = getRelatedTenants(); 
			for (String tid : tenants.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						TenantInfo tInfo = tenants.get(tid);
						// Rows are converted as they are streamed, each tagged with its own
						// tenant's info and the daily flag.
						gr.iterateMultipleByFilter(JobExecutionStepLog.class, 
								item -> dtoList.add(toDto(item, tInfo, daily)), filter);
						return null;
					}
				}.runAsSystemNoException(tid);
			}
			
			// No count is passed here, as in getSessions.
			return new AptareListDto<JobExecutionStepLogDto>(dtoList);
		} catch (Throwable e) {
			throw new DataCollectorException(e);
		}
	}

	/**
	 * Delegates to the converter, which in non-daily format runs one extra Savepoint query per log
	 * entry.
	 */
	private JobExecutionStepLogDto toDto(JobExecutionStepLog log, TenantInfo tInfo, boolean daily) {
		return jobExecutionStepLogConverter.toDto(log, tInfo, daily);
	}

	private Map<String, TenantInfo> getRelatedTenants() throws AuthenticationServiceException {
		try {
			Map<String, TenantInfo> tenants = null;
			// In multitenancy mode, the result depends on whether the caller belongs to the master
			// tenant.
			if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
				String currentTenantUuidOfUser = AuthenticationInfoService.getCurrentTenantUuidOfUser();
				if (MultitenancyInfoService.isMasterTenant(currentTenantUuidOfUser)) {
					// A master-tenant caller gets every enabled local tenant.
					tenants = multitenancyInfoService.getEnabledLocalTenants();
				} else {
					// Any other caller gets a one-entry map holding only their own tenant, keyed
					// by its UUID.
					TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(currentTenantUuidOfUser);
					tenants = new LinkedHashMap<>(10);
					tenants.put(currentTenantUuidOfUser, tenantInfo);
				}
			} else {
				// Without multitenancy, all enabled local tenants are used.
				tenants = multitenancyInfoService.getEnabledLocalTenants();
			}
			
			return tenants;
		} catch (Throwable e) {
			// Lookup failures become AuthenticationServiceException, which the public methods wrap
			// again in DataCollectorException.
			throw new AuthenticationServiceException(e);
		}
	}

}
