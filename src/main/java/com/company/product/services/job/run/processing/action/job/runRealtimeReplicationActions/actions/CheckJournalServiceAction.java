/*
 * For each source object of a real-time replica failover job, checks that the journal service
 * serving the replica can be reached and runs an accepted version. It looks up the transporter
 * that hosts the journal service for the source object's vid. It then creates a VMware plugin
 * instance, opens a real-time replication service to that transporter using the transporter's
 * runtime key and fingerprint, and sends a ping. There are three failure cases: no transporter
 * host, a failed ping, or a version outside the installer version list. Each one logs a localized
 * error, raises an alarm event and returns failed. Throwables go to the connection-error alert
 * handling.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf25;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("CheckJournalServiceAction")
@Scope("prototype")
public class CheckJournalServiceAction extends AbstractJobObjectAction implements SupportsMainJoRun {
    public final static String BEAN_NAME = "CheckJournalServiceAction";
    /**
     * Only REAL_TIME_REPLICA_FAILOVER jobs pass the assertion below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Autowired private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired private PluginService pluginService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // In a failover job the source object's vid is the replica's vid, and that vid is the
            // key for the journal transporter lookup.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            String replicaVid = sourceObject.getSourceVid();
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
            // Both a null transporter and a transporter with a null host give a null host, and the
            // check below treats the two the same way.
            String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();
            SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();

            // Returns before any plugin is created. The Rtrf4 event carries the source info name
            // and the source object's target name.
            if (journalServiceHost == null) {
                alerter.l7error("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text");
                BasicEvent event = new EventRtrf4(sourceObjectInfo.getName(), sourceObject.getTargetName());
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed();
            }

            PingRequest pingRequest = new PingRequest();
            // The alerter is passed as both arguments, so the plugin's log output goes to this
            // job's alerter.
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            // The plugin type is fixed to VMware, so the cast matches the requested type.
            final VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            // 33089: journal service port on the transporter
            GetRealtimeReplicationServiceRequest getJournalServiceRequest = new GetRealtimeReplicationServiceRequest(journalServiceTransporter.getHost(),
                    33089, null, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                    journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

            // Connection details come from the transporter found above; it is non-null here
            // because its host passed the null check.
            RealtimeReplicationService realtimeJournalService= plugin.getRealtimeReplicationService(getJournalServiceRequest);
            // If connecting or sending fails with an exception, the catch block below handles it
            // rather than the response checks.
            PingResponse pingJournalServiceResponse = realtimeJournalService.sendRequest(pingRequest);

            // An unsuccessful ping reports Rtrf3 with only the source name and fails the object.
            if (!pingJournalServiceResponse.isSuccessful()) {
                alerter.l7error("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text");
                BasicEvent event = new EventRtrf3(sourceObjectInfo.getName());
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed();
            }
            // The reported version must equal one of the entries in
            // VERSION_JOURNAL_SERVICE_INSTALLER. On a mismatch, the message and event name the
            // list's first entry as the expected version. For example, with entries [A, B], a ping
            // reporting C fails and reports A.
            if (!RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(pingJournalServiceResponse.getVersion())) {
                alerter.l7error("vmware.event.real.time.replication.rtrf25.text", RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
                BasicEvent event = new EventRtrf25(gr.reattach(sourceObject.getJob()), RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed();
            }
        } catch (Throwable th) {
            // Uses the context's source object and job as given, not reattached, with flags true
            // and false. Only the throwable's message is logged.
            realtimeReplicationJobService.handleAlertFromConnectionErrorCode(th, true, false, request.getContext().getSourceObject(), request.getContext().getJob());
            alerter.error(th.getMessage());
            return RunJobObjectActionResponse.failed();
        }
        // Reached only when a transporter exists, the ping succeeded and the version is accepted.
        return RunJobObjectActionResponse.succeeded();
    }
}
