/*
 * Builds the report DTO for one job step log, turning dates into UTC epoch millis, sizes and
 * durations into display text, and missing values into the localized "common.na" label. The
 * dailyFormat flag picks the extra fields: duration, schedule, repository and end date, or
 * savepoint expiry (read through GenericResolver) and retention. State and job-type enums become
 * localized labels, and values with no mapping throw FeatureNotSupportedException.
 */
package com.company.product.services.aptare.facade;

import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangCoreComponents;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobExecutionStepLogConverter {
	
	@Autowired private GenericResolver gr;

	public JobExecutionStepLogDto toDto(JobExecutionStepLog log, TenantInfo tInfo, boolean dailyFormat) {
		JobExecutionStepLogDto dto = new JobExecutionStepLogDto()
			.setId(log.getId())
			.setName(log.getName())
			.setTenantId(tInfo.getTenantId())
			.setTenantName(MultitenancyInfoService.isMultitenancyModeEnabled() ? tInfo.getName() : "")
			.setJobName(log.getJobName())
			.setStartDate(DatetimeUtils.changeTimezone(log.getStartDate(), DateTimeZone.UTC).getMillis())
			.setCreated(DatetimeUtils.changeTimezone(log.getCreated(), DateTimeZone.UTC).getMillis());
		
		if (log.getServerHost() == null) {
			dto.setServerHost(LangCoreComponents.get("common.na"));
		} else {
			dto.setServerHost(log.getServerHost());
		}
		
		// A size of -1 is treated like null and shown as not available, and other sizes are
		// rendered with the GB unit argument.
		if (log.getSavepointSize() == null || log.getSavepointSize() == -1) {
			dto.setSavepointSize(LangCoreComponents.get("common.na"));
		} else {
			dto.setSavepointSize(RenderingUtils.prettyBytes(null, log.getSavepointSize(), RenderingUtils.DATA_SIZE.GB));
		}
		
		if (log.getDataTransferred() == null) {
			dto.setDataTransferred(LangCoreComponents.get("common.na"));
		} else {
			// Failed, stopped and skipped runs show not available even when a transferred amount
			// is recorded.
			if (JobExecutionStepLog.LAST_STATE.FAILED.equals(log.getLastState()) || JobExecutionStepLog.LAST_STATE.STOPPED.equals(log.getLastState())
					|| JobExecutionStepLog.LAST_STATE.SKIPPED.equals(log.getLastState())) {
				dto.setDataTransferred(LangCoreComponents.get("common.na"));
			} else {
				dto.setDataTransferred(RenderingUtils.prettyBytes(log.getDataTransferred()));
			}
		}
		
		if (dailyFormat) {
			dto.setDuration(RenderingUtils.prettyDuration(log.getDuration()));
			dto.setSchedule(log.getSchedule());
			dto.setRepository(log.getRepository() != null ? log.getRepository() : LangCoreComponents.get("common.na"));
			// End date stays unset when the log has none.
			if (log.getEndDate() != null) {
				dto.setEndDate(DatetimeUtils.changeTimezone(log.getEndDate(), DateTimeZone.UTC).getMillis());
			}
		} else {
			// One lookup per log entry, matching the savepoint by jobExecutionStepId, and expiry
			// stays unset if there is no savepoint or no expiration date.
			Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null, new Object[] {"jobExecutionStepId", log.getJobExecutionStepId()});
			if (sp != null && sp.getExpirationDate() != null) {
				dto.setExpiryDate(DatetimeUtils.changeTimezone(sp.getExpirationDate(), DateTimeZone.UTC).getMillis());
			}
			
			// An empty retention string counts as missing, like null.
			if (log.getRetention() != null && !log.getRetention().isEmpty()) {
				dto.setRetention(log.getRetention());
			} else {
				dto.setRetention(LangCoreComponents.get("common.na"));
			}
		}
		
		dto
			.setLastState(toDisplayName(log.getLastState()))
			.setType(toDisplayName(log.getType()))
			.setCurrentState(toDisplayName(log.getCurrentState()))
			.setDetail(log.getJobOptionsSummary());
		
		return dto;
	}
	
	private String toDisplayName(JobExecutionStepLog.LAST_STATE lastState) {
		// A null state reaches this switch and throws NullPointerException, as a Java switch on
		// null does.
		switch(lastState) {
		case SUCCEEDED: return Lang.get("aptare.job.display.status.succeed");
		case FAILED: return Lang.get("aptare.job.display.status.failed");
		case SKIPPED: return Lang.get("aptare.job.display.status.skipped");
		case STOPPED: return Lang.get("aptare.job.display.status.stopped");
		case NONE: return Lang.get("aptare.job.display.none");
		// Any constant added to LAST_STATE without a case here fails at runtime for the whole
		// conversion.
		default: throw new FeatureNotSupportedException("unsupported last state: " + lastState);
		}
	}
	
	private String toDisplayName(JobExecutionStepLog.CURRENT_STATE state) {
		switch(state) {
		case RUNNING: return Lang.get("aptare.job.display.state.running");
		case SCANNING: return Lang.get("aptare.job.display.state.scanning");
		case WAITING: return Lang.get("aptare.job.display.state.waiting");
		case NONE: return Lang.get("aptare.job.display.none");
		default: throw new FeatureNotSupportedException("unsupported state: " + state);
		}
	}
	
	private String toDisplayName(Job.TYPE type) {
		// Only BACKUP and RECOVERY_VMS have labels, and any other job type throws.
		switch(type) {
		case BACKUP: return Lang.get("aptare.job.display.type.backup");
		case RECOVERY_VMS: return Lang.get("aptare.job.display.type.recovery");
		default: throw new FeatureNotSupportedException("unsupported job type: " + type);
		}
	}

}
