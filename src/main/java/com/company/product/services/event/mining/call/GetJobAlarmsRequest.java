/*
 * Names a job and a start and finish time, the period whose alarms are read, plus whether
 * dismissed alarms are skipped.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.job.management.core.model.Job;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The alarms of a job added in a period.
 */
@Data
@Accessors(chain = true)
public class GetJobAlarmsRequest {

    private Job job;
    private DateTime start;
    private DateTime finish;
    /**
     * Primitive, so an unset flag is false.
     */
    private boolean skipDismissed;
}
