/*
 * Holds the job info and related vids that JobAware and RelatedEntityAware expose, as plain fields
 * that every subclass event inherits. Both fields start null and keep that value until they are
 * set.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;

/**
 * Base of the events that belong to a job. The job info is stored with the event record.
 */
public abstract class AbstractJobEvent extends AbstractEvent implements JobAware, RelatedEntityAware {

    /**
     * Null means no job was given. It is distinct from EventJobInfo.EMPTY.
     */
    private EventJobInfo jobInfo;
    private String[] relatedVids;

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(EventJobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... vidArray) {
        // The array is kept by reference, not copied, so later changes the caller makes to it show
        // through.
        this.relatedVids = vidArray;
    }

    @Override
    public String toString() {
        // Adds the job info to the parent's text; the related vids are left out.
        return super.toString() + "{jobInfo=" + jobInfo + '}';
    }
}
