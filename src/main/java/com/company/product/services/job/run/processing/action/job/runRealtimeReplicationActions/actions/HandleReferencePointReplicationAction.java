/*
 * For each source object of a real-time replica failover job, finds the transporter that hosts the
 * journal service for the replica and asks RealtimeReplicationJobService to save a reference point
 * through it. The lookup and the missing-transporter alarm are the same as in the journal service
 * check action. No connection is opened here. A missing host fails the object with an Rtrf4 alarm.
 * Any throwable goes to the connection-error alert handling and also fails the object.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("HandleReferencePointReplicationAction")
@Scope("prototype")
public class HandleReferencePointReplicationAction extends AbstractJobObjectAction implements SupportsMainJoRun {
    public final static String BEAN_NAME = "HandleReferencePointReplicationAction";
    /**
     * Only REAL_TIME_REPLICA_FAILOVER jobs pass the assertion below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Autowired private RealtimeReplicationJobService realtimeReplicationJobService;
    /**
     * This class's own injected JobService, used for the journal transporter lookup.
     */
    @Autowired private JobService jobService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // The source object's vid is treated as the replica vid both for the lookup and for
            // saving the reference point.
            String replicaVid = sourceObject.getSourceVid();
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
            String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();
            SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();

            // A missing transporter or host stops the action before any reference point is saved.
            if (journalServiceHost == null) {
                alerter.l7error("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text");
                EventRtrf4 event = new EventRtrf4(sourceObjectInfo.getName(), sourceObject.getTargetName());
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed();
            }

            // The transporter is non-null here because its host passed the null check above.
            realtimeReplicationJobService.handleSaveReferencePoint(replicaVid, journalServiceTransporter);

        } catch (Throwable th) {
            // Same flags as the journal check action. Here the whole throwable is logged, not just
            // its message.
            realtimeReplicationJobService.handleAlertFromConnectionErrorCode(th, true, false, request.getContext().getSourceObject(), request.getContext().getJob());
            alerter.error(th);
            return RunJobObjectActionResponse.failed();
        }
        // Success means only that saving the reference point returned without throwing.
        return RunJobObjectActionResponse.succeeded();
    }

}
