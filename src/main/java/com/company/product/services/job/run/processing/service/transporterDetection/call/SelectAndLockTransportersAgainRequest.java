/*
 * Extends the selection request with the ids of a source and a target transporter. Every inherited
 * setter is overridden only to narrow its return type to this class. Each override passes the
 * value to the superclass and returns this. Because of that, a chain of calls that starts here can
 * still reach setSourceTransporterId and setTargetTransporterId after calling any base setter. All
 * stored values other than the two ids live in the base class.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

/**
 * A request to lock again the transporters that an earlier run of the job object selected, given
 * by id. Every setter returns this request.
 */
public class SelectAndLockTransportersAgainRequest extends SelectAndLockTransportersRequest {

    /**
     * Boxed, so it stays null until the setter is called; this class gives it no default value.
     */
    private Long sourceTransporterId;
    /**
     * Like the source id, this is null until it is set.
     */
    private Long targetTransporterId;

    public Long getSourceTransporterId() {
        return sourceTransporterId;
    }

    /**
     * Accepts null, which clears an id that was set earlier.
     */
    public SelectAndLockTransportersAgainRequest setSourceTransporterId(Long sourceTransporterId) {
        this.sourceTransporterId = sourceTransporterId;
        return this;
    }

    public Long getTargetTransporterId() {
        return targetTransporterId;
    }

    public SelectAndLockTransportersAgainRequest setTargetTransporterId(Long targetTransporterId) {
        this.targetTransporterId = targetTransporterId;
        return this;
    }

    /**
     * Without this override, setSrcInfo would return the base request type, and a chain would lose
     * access to the id setters declared in this class.
     */
    @Override
    public SelectAndLockTransportersAgainRequest setSrcInfo(SourceObjectInfo srcInfo) {
        super.setSrcInfo(srcInfo);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setSourceObject(SourceObject sourceObject) {
        super.setSourceObject(sourceObject);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        super.setSourceObjects(sourceObjects);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setHvType(CommonConstants.HvType hvType) {
        super.setHvType(hvType);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setLockSourceTransporter(boolean lockSourceTransporter) {
        super.setLockSourceTransporter(lockSourceTransporter);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setLockTargetTransporter(boolean lockTargetTransporter) {
        super.setLockTargetTransporter(lockTargetTransporter);
        return this;
    }

    /**
     * The count goes to the base class unchanged; no range check is made at this level.
     */
    @Override
    public SelectAndLockTransportersAgainRequest setDiskCount(int diskCount) {
        super.setDiskCount(diskCount);
        return this;
    }

    /**
     * Kept by the base class; this class itself never reads the detection response.
     */
    @Override
    public SelectAndLockTransportersAgainRequest setTransporterDetectionResponse(TransporterDetectionResponse transporterDetectionResponse) {
        super.setTransporterDetectionResponse(transporterDetectionResponse);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        super.setTransporterLoadResult(transporterLoadResult);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setJob(Job job) {
        super.setJob(job);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setJobType(Job.TYPE jobType) {
        super.setJobType(jobType);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setActivity(EventConstants.ACTIVITY activity) {
        super.setActivity(activity);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setTargetStorageVid(String targetStorageVid) {
        super.setTargetStorageVid(targetStorageVid);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setPreferredJobOptions(JobOptions preferredJobOptions) {
        super.setPreferredJobOptions(preferredJobOptions);
        return this;
    }

    @Override
    public SelectAndLockTransportersAgainRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        super.setSiteRecoveryAction(siteRecoveryAction);
        return this;
    }

    /**
     * A setter added to the base class needs a matching override here too, or a chain that goes
     * through it ends up with the base type.
     */
    @Override
    public SelectAndLockTransportersAgainRequest setStopListener(StopListener stopListener) {
        super.setStopListener(stopListener);
        return this;
    }
}
