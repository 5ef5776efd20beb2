/*
 * Runs the reference point save for each realtime replication job object in the action run
 * context, in list order. It resolves the journal service transporter from each object's replica
 * VID. The first object whose transporter or host is missing, or whose save throws, ends the loop
 * with failed. Objects already handled are left as they are. Success needs every object to pass,
 * and an empty list succeeds at once.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This action handles the Reference Point (RP) for each realtime replication job object,
 * using the transporter that runs the journal service of the replica.
 */
@Component(SiteRecoveryHandleReferencePointReplicationAction.BEAN_NAME)
@Scope("prototype")
public class SiteRecoveryHandleReferencePointReplicationAction extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {
    /**
     * Name under which the component is registered, so other code can refer to it through this
     * constant.
     */
    public static final String BEAN_NAME = "SiteRecoveryHandleReferencePointReplicationAction";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private JobService jobService;

    /**
     * The loop stops at the first failure, so later objects are not processed once one fails.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        List<JobObject> listJobObject = request.getActionRunContext().getRealtimeReplicationJobObjects();

        for (SourceObject sourceObject : listJobObject) {
            try {
                String replicaVid = sourceObject.getTargetVid();
                TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
                // A missing transporter and a transporter without a host are treated the same:
                // both lead to the failure branch.
                String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();

                // The transporter itself, not only its host, is passed on, so the save can use
                // whatever else it carries.
                if (journalServiceHost != null) {
                    realtimeReplicationJobService.handleSaveReferencePoint(replicaVid, journalServiceTransporter);
                } else {
                    // Before failing, the missing journal service is both logged and raised as an
                    // EventRtrf4 alarm under the job execution source, naming the object and its
                    // target.
                    alerter.l7error("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", sourceObject.getTargetName());
                    BasicEvent event = new EventRtrf4(sourceObject.getName(), sourceObject.getTargetName());
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                    return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", sourceObject.getTargetName()));
                }
            } catch (Throwable th) {
                // Connection errors are turned into alerts for this object and its job first, and
                // then the throwable is logged in full.
                realtimeReplicationJobService.handleAlertFromConnectionErrorCode(th, true, false, sourceObject, sourceObject.getJob());
                alerter.error(th);
                // The reason includes the throwable's message, as returned by Utils.getMessage.
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.realtime.replication.error18", Utils.getMessage(th)));
            }
        }

        // Reached only when every object saved its reference point, or when the list was empty.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
