/*
 * Collects the inputs for selecting and locking transporters for a job: the job, one or more
 * source objects, the activity, lock flags, disk count, job and hypervisor types, tape cartridge
 * details and a target storage vid. It can also carry an earlier detection response and a load
 * result. Each setter returns this, so a request can be built in one chained expression, and
 * setStopListener is overridden only to keep that chain typed to this class. getOptions resolves
 * which job options apply by precedence. isStopped lets long selection work poll for cancellation
 * through the stop listener kept by the base class.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class SelectAndLockTransportersRequest extends AbstractStoppableRequest {

    /**
     * Set through setTransporterDetectionResponse together with the other inputs, so the selection
     * step can use an earlier detection outcome. It stays null if it is never set.
     */
    private TransporterDetectionResponse transporterDetectionResponse;

    /////////////////////////////////
    // Transport detection / internal
    /////////////////////////////////

    /**
     * Transporter load result.
     */
    private LoadResult transporterLoadResult;

    /**
     * Source object to detect and select transporter.
     */
    private SourceObjectInfo srcInfo;

    /**
     * Source object to detect and select transporter.
     */
    private SourceObject sourceObject;

    /**
     * Source objects to detect and select transporter.
     */
    private List<? extends SourceObject> sourceObjects;

    /**
     * Job to execute.
     */
    private Job job;

    /**
     * actual site recovery action (if any) to execute
     */
    private SiteRecoveryAction siteRecoveryAction;

    /**
     * Whether job is backup or recovery activity
     */
    private EventConstants.ACTIVITY activity;

    /**
     * Whether to lock source transporter
     */
    private boolean lockSourceTransporter;

    /**
     * Whether to lock target transporter
     */
    private boolean lockTargetTransporter;

    /**
     * Number of disks
     */
    private int diskCount;

    /**
     * Type of the job
     */
    private Job.TYPE jobType;

    /**
     * Type of the HV
     */
    private CommonConstants.HvType hvType;

    /**
     * Allows overriding the options instance returned by #getOptions().
     */
    private JobOptions preferredJobOptions;

    /**
     * Source tape cartridge
     */
    private TapeCartridge sourceCartridge;

    /**
     * Source tape cartridge transporter
     */
    private TransporterHost sourceCartridgeTransporter;

    /**
     * Unlike the other fields this one is public, so it can be written directly as well as through
     * setTargetStorageVid, and both ways change the same value.
     */
    public String targetStorageVid;

    //// GETTERS and SETTERS

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    /**
     * Returning this lets calls be chained, for example new
     * SelectAndLockTransportersRequest().setActivity(a).setLockSourceTransporter(true).setDiskCount(2),
     * and every other setter here follows the same pattern.
     */
    public SelectAndLockTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public boolean isLockSourceTransporter() {
        return lockSourceTransporter;
    }

    /**
     * Both lock flags default to false, so a transporter is locked only when a caller sets its
     * flag to true.
     */
    public SelectAndLockTransportersRequest setLockSourceTransporter(boolean lockSourceTransporter) {
        this.lockSourceTransporter = lockSourceTransporter;
        return this;
    }

    public boolean isLockTargetTransporter() {
        return lockTargetTransporter;
    }

    public SelectAndLockTransportersRequest setLockTargetTransporter(boolean lockTargetTransporter) {
        this.lockTargetTransporter = lockTargetTransporter;
        return this;
    }

    public int getDiskCount() {
        return diskCount;
    }

    /**
     * Never set means 0, because that is the int default, so callers that depend on the disk count
     * must set it.
     */
    public SelectAndLockTransportersRequest setDiskCount(int diskCount) {
        this.diskCount = diskCount;
        return this;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public SelectAndLockTransportersRequest setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
        return this;
    }

    public TransporterDetectionResponse getTransporterDetectionResponse() {
        return transporterDetectionResponse;
    }

    public SelectAndLockTransportersRequest setTransporterDetectionResponse(TransporterDetectionResponse transporterDetectionResponse) {
        this.transporterDetectionResponse = transporterDetectionResponse;
        return this;
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public SelectAndLockTransportersRequest setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public List<? extends SourceObject> getSourceObjects() {
        return sourceObjects;
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list are seen
     * through getSourceObjects.
     */
    public SelectAndLockTransportersRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public SelectAndLockTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public SelectAndLockTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }

    public SelectAndLockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }

    public Job.TYPE getJobType() {
        return jobType;
    }

    public SelectAndLockTransportersRequest setJobType(Job.TYPE jobType) {
        this.jobType = jobType;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SelectAndLockTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * Passing null clears the override, and getOptions then falls back to the site recovery action
     * or the job.
     */
    public SelectAndLockTransportersRequest setPreferredJobOptions(JobOptions preferredJobOptions) {
        this.preferredJobOptions = preferredJobOptions;
        return this;
    }

    /**
     * Resolves options in a fixed order: preferred options if set, then the site recovery action's
     * options, then the job's options. For example, with no preferred options and an action whose
     * options are null, the job's options are returned. The job must be set when neither earlier
     * source applies, or getJob().getJobOptions() throws NullPointerException.
     */
    public JobOptions getOptions() {
        if (preferredJobOptions != null) {
            return preferredJobOptions;
        } else if (getSiteRecoveryAction() != null && getSiteRecoveryAction().getOptions() != null) {
            return getSiteRecoveryAction().getOptions();
        } else {
            return getJob().getJobOptions();
        }

    }

    public TapeCartridge getSourceCartridge() {
        return sourceCartridge;
    }

    public SelectAndLockTransportersRequest setSourceCartridge(TapeCartridge sourceCartridge) {
        this.sourceCartridge = sourceCartridge;
        return this;
    }

    public TransporterHost getSourceCartridgeTransporter() {
        return sourceCartridgeTransporter;
    }

    public SelectAndLockTransportersRequest setSourceCartridgeTransporter(TransporterHost sourceCartridgeTransporter) {
        this.sourceCartridgeTransporter = sourceCartridgeTransporter;
        return this;
    }

    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    public SelectAndLockTransportersRequest setTargetStorageVid(String targetStorageVid) {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    /**
     * The override returns the subclass type so a chain can continue with this class's setters
     * after the listener is set.
     */
    @Override
    public SelectAndLockTransportersRequest setStopListener(StopListener stopListener) {
        super.setStopListener(stopListener);
        return this;
    }

    public boolean isStopped() {
        // The listener is checked for null first, so a request built without a listener reports
        // that it is not stopped instead of throwing.
        return getStopListener() != null && getStopListener().isStopped();
    }
}
