/*
 * Enables data consistency checking on the objects of a backup or replication job. run takes an
 * exclusive edit lock on the job and finds the objects that need the check inside a read callback.
 * It then sets their flag inside a write callback and dismisses the job's check-required alarm. An
 * object needs the check when it has a custom state, its source VM is on a Windows platform, and
 * its target holds a savepoint created before the product update date. The lock is released in a
 * finally block on every path, and any failure is rethrown wrapped in JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.JobDataConsistencyCheckRequiredAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableDataConsistencyCheckOperation extends AbstractJobManagementOperation {

    @Autowired
    private EventService eventService;

    /**
     * Only these job types are accepted by run. Any other type leads to
     * FeatureNotSupportedException.
     */
    private static final Set<Job.TYPE> SUPPORTED_TYPES = CollectionUtils.set(Job.TYPE.BACKUP,
                                                                             Job.TYPE.REPLICATION);

    public EnableDataConsistencyCheckResponseDto run(Job job) throws JobServiceException {
        // The lock is declared outside the try so the finally block can release it. It is still
        // null if the type check fails before locking.
        LockResult lock = null;
        try {
            alerter.l7info(Options.prefixedBy(job),
                           "services.job.data.consistency.check.started");
            if (!SUPPORTED_TYPES.contains(job.getType())) {
                // This is thrown inside the try, so the caller receives it wrapped in
                // JobServiceException.
                throw new FeatureNotSupportedException();
            }
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));

            if (lock.notGranted()) {
                alerter.l7info(Options.prefixedBy(job),
                               "services.job.data.consistency.check.cannot.lock",
                               LockUtils.getBlockingActivity(lock, gr));
                // A refused lock returns CANNOT_LOCK instead of throwing. The finally block still
                // passes the ungranted result to unlock.
                return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.CANNOT_LOCK);
            }

            // The list reference stays fixed so the read callback can add to it.
            List<JobObject> dataConsistencyCheckRequiredJobObjects = new ArrayList<JobObject>();
            gr.read(() -> {
                // The job is reattached inside the read callback before its objects are walked.
                Job localJob = gr.reattach(job);
                for (JobObject jobObject : localJob.getObjects()) {
                    if (isDataConsistencyCheckRequired(jobObject)) {
                        dataConsistencyCheckRequiredJobObjects.add(jobObject);
                    }
                }
            });

            // Logs the source ids joined with commas, which gives an empty string when nothing
            // needs checking.
            alerter.l7info(Options.prefixedBy(job),
                           "services.job.data.consistency.check.objects",
                           dataConsistencyCheckRequiredJobObjects.stream()
                                                                 .map(JobObject::getSourceVid)
                                                                 .collect(Collectors.joining(",")));

            // When nothing needs the check, OK is returned with no write and no alarm dismissal.
            if (dataConsistencyCheckRequiredJobObjects.isEmpty()) {
                return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.OK);
            }

            gr.write(() -> {
                for (JobObject jobObject: dataConsistencyCheckRequiredJobObjects) {
                    // Objects collected in the read callback are reattached in the write callback
                    // before being changed and saved.
                    JobObject localJobObject = gr.reattach(jobObject);
                    localJobObject.setDataConsistencyCheckEnabled(true);
                    gr.save(localJobObject);
                }
            });

            // The alarm is dismissed only after the write callback has completed without error.
            eventService.dismissAlarmsWithName(job, JobDataConsistencyCheckRequiredAlarm.class);
            alerter.l7info(Options.prefixedBy(job), "services.job.data.consistency.check.finished");
            return new EnableDataConsistencyCheckResponseDto(EnableDataConsistencyCheckResponseDto.RESULT.OK);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Requires a non-null custom state, a Windows source VM, and a target implementing
     * HasSavepoints with at least one savepoint created before the update date. Scanning stops at
     * the first such savepoint. A target that is not HasSavepoints, or one whose savepoints are
     * all newer, gives false.
     */
    public boolean isDataConsistencyCheckRequired(JobObject jobObject) {
        if (jobObject.getCustomState() != null) {
            VirtualMachine vm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            boolean isWindowsPlatform = vm.isWindowsPlatform();
            if (!isWindowsPlatform) {
                return false;
            }
            boolean isSavepointBeforeProductUpdate = false;
            Identifiable target = InventoryUtils.get(gr, jobObject.getTargetVid());
            if (target instanceof HasSavepoints) {
                for (Savepoint savepoint : ((HasSavepoints) target).getSavepoints()) {
                    if (savepoint.getCreated().isBefore(VersionService.getProductUpdatedDate())) {
                        isSavepointBeforeProductUpdate = true;
                        break;
                    }
                }
            }
            return isSavepointBeforeProductUpdate;
        }
        return false;
    }
}
