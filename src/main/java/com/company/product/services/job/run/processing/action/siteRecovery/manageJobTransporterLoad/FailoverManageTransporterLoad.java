/*
 * Registers a site recovery action run with the transporter service and records the load results
 * it returns so that later steps of the same action can use them. `run` is the main step. It
 * builds one request description per replication job object and then one per realtime replication
 * job object, sends them in one registration, and stores the results keyed by vid as action state.
 * It also adds a deferred transporter detection state. `postRun` is the post step and unregisters
 * the run that `run` registered. Both steps report errors to `alerter` and return a response
 * instead of throwing.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.manageJobTransporterLoad;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so separate runs never share
 * an instance of this action.
 */
@Component("SiteRecoveryFailoverManageTransporterLoad")
@Scope("prototype")
public class FailoverManageTransporterLoad extends AbstractSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {
    /**
     * Used by both steps: `run` registers the action run here and `postRun` unregisters it, so the
     * two calls must stay paired.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * The transaction is read-only, and no thrown type marks it for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            Job job = gr.reattach(request.getJobRunContext().getJob());
            // Replication objects are added first and realtime replication objects after them, so
            // the descriptions sent to the transporter keep that order.
            List<JobObject> orderedList = request.getActionRunContext().getReplicationJobObjects();
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            // A null or empty list adds nothing; if both lists are null or empty, an empty
            // description list is still registered.
            if (orderedList != null && !orderedList.isEmpty()) {
                for (JobObject jo : orderedList) {
                    // Each description carries the object's name, id and vid, and the vid becomes
                    // the map key once the results come back.
                    requestDescriptions.add(new RequestDescription(jo.getName(), jo.getId())
                            .setVid(InventoryTypeService.toVid(jo)));
                }
            }
            // The same variable is reused for the second list, so the first list is not read again
            // after this point.
            orderedList = request.getActionRunContext().getRealtimeReplicationJobObjects();
            if (orderedList != null && !orderedList.isEmpty()) {
                for (JobObject jo : orderedList) {
                    requestDescriptions.add(new RequestDescription(jo.getName(), jo.getId())
                            .setVid(InventoryTypeService.toVid(jo)));
                }
            }
            // Built only after both loops, so the registration covers every description from both
            // lists.
            RegisterSiteRecoveryActionRunRequest registerJobRunRequest = new RegisterSiteRecoveryActionRunRequest(
                    job,
                    request.getSiteRecoveryActionWithDetails(),
                    requestDescriptions);
            RegisterSiteRecoveryActionRunResponse response =
                    transporterService.registerSiteRecoveryActionRun(registerJobRunRequest);
            // Results are keyed by the vid echoed back in each result's request description; if
            // two results share vid "a", the map keeps only the later one.
            Map<String, LoadResult> jobObjectToLoad = new HashMap<>(response.getList().size());
            for (LoadResult lr : response.getList()) {
                jobObjectToLoad.put(lr.getRequestDescription().getVid(), lr);
            }
            ManageTransporterLoadState transporterLoadState = new ManageTransporterLoadState(jobObjectToLoad);
            // Stored on the action run context so that the action's later steps can read the load
            // per vid.
            request.getActionRunContext().addActionState(transporterLoadState);
            // The action's transporters are detected when the first action object selects them.
            request.getActionRunContext().addActionState(TransporterDetectionResponse.deferred());
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
        try {
            SiteRecoveryAction siteRecoveryAction = gr.reattach(request.getSiteRecoveryActionWithDetails());
            // Releases the registration that `run` made for this site recovery action.
            transporterService.unregisterSiteRecoveryActionRun(siteRecoveryAction);
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.succeeded(); // the error is only reported, the post run still counts as succeeded
        }
    }
}
