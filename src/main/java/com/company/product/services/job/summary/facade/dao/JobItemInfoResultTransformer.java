/*
 * Turns one row of the job list query in JobSummaryDao into a JobBasicInfoDto. It reads the
 * columns by position, so the tuple indexes must follow that query's select order: id, name, type,
 * hvType, enabled, licensed, status, hasAzurePageBlobRepository, jobPriority, lastRunStatus,
 * lastRunDate, lastRunSpeed. Stored integers become enum constants by ordinal.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class JobItemInfoResultTransformer implements ResultTransformer {
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        Object tempId = tuple[0];
        String tempName = (String) tuple[1];
        Object tempIsEnabled = tuple[4];
        Object tempJobLicensed = tuple[5];
        // Some drivers return numeric ids as BigInteger and others as Long, so both types are
        // narrowed to long.
        Long id = tempId instanceof BigInteger ? ((BigInteger) tempId).longValue() : ((Long) tempId).longValue();
        Boolean enabled = tempIsEnabled instanceof Boolean ? (Boolean) tempIsEnabled : ((Boolean) tempIsEnabled).booleanValue();
        Boolean jobLicensed = tempJobLicensed instanceof Boolean ? (Boolean) tempJobLicensed : ((Boolean) tempJobLicensed).booleanValue();
        Object tempSpeed = tuple[11];
        ApiConstants.JOB_TYPE jobType = ApiConstants.JOB_TYPE.values()[(Integer) tuple[2]];
        ApiConstants.HvType hvType = ApiConstants.HvType.values()[(Integer) tuple[3]];
        JobBasicInfoDto.JOB_STATUS jobStatus = JobBasicInfoDto.JOB_STATUS.values()[(Integer) tuple[6]];
        Integer jobPriority = (Integer) tuple[8];
        // Converting through the value's text accepts any integer type the driver returns as epoch
        // milliseconds; for example, 1500 becomes a time 1.5 seconds after the epoch.
        DateTime lastRunDate =  null != tuple[10] ? new DateTime(new Timestamp(new BigInteger(String.valueOf(tuple[10])).longValue())) : null;
        // A job with no execution row from the left join has a null state, which is reported as
        // CREATED.
        JobBasicInfoDto.JOB_LAST_RUN_STATUS lastRunState = null != tuple[9]
            ? JobBasicInfoDto.JOB_LAST_RUN_STATUS.values()[(Integer) tuple[9]]
            : JobBasicInfoDto.JOB_LAST_RUN_STATUS.CREATED;
        // The flag is true only when the column holds Boolean true; null or any other type gives
        // false.
        Boolean hasAzurePageBlobRepository = (tuple[7] != null)
            && (tuple[7] instanceof Boolean)
            && (Boolean) tuple[7];
        return (new JobBasicInfoDto())
            .setId(id)
            .setName(tempName)
            .setJobType(jobType)
            .setHvType(hvType)
            .setDisabled(!enabled || !jobLicensed)
            .setJobStatus(jobStatus)
            .setJobPriority(jobPriority)
            .setLastRunStatus(lastRunState)
            .setLastRunDate(lastRunDate)
            .setLastRunSpeed(null != tempSpeed ? (Long) (tempSpeed instanceof BigInteger ? ((BigInteger) tempSpeed).longValue() : ((Long) tempSpeed).longValue()) : null)
            .setHasAzurePageBlobRepository(hasAzurePageBlobRepository);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
