/*
 * Builds one DTO per row, reading columns by index. The id, speed and date go through Number, so
 * any numeric type the driver returns works, and a null column gives a null field. The list of
 * built rows is returned unchanged.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

/**
 * Turns each row of the job speed native query (jobId, jobName, speed, date) into a
 * JobSpeedInfoDto. The date is stored as epoch milliseconds; numbers come back as whatever
 * numeric type the driver chooses.
 */
public class JobSpeedInfoTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        Number date = (Number) tuple[3];
        // A speed column returned as a BigDecimal 1500 becomes 1500L; longValue drops any
        // fraction.
        return new JobSpeedInfoDto()
            .setJobId(tuple[0] == null ? null : ((Number) tuple[0]).longValue())
            .setJobName((String) tuple[1])
            .setSpeed(tuple[2] == null ? null : ((Number) tuple[2]).longValue())
            .setDate(date == null ? null : new DateTime(date.longValue()));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List transformList(List collection) {
        return collection;
    }
}
