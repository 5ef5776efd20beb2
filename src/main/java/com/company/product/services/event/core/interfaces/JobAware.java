/*
 * Lets the generator read and set an event's job info. The setter lets the thread's job info be
 * filled in for an event that has none.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

/**
 * An event that belongs to a job and, where known, to one run of it.
 */
public interface JobAware {

    EventJobInfo getJobInfo();

    void setJobInfo(EventJobInfo jobInfo);
}
