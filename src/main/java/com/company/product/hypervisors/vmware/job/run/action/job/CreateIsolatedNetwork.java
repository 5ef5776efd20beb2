/*
 * Runs once per job in the main run. A read closure groups the job objects that need isolation by
 * target LU vid. Then, for each group, the isolated network service creates one network on that
 * target, and a gr.write block stores the returned identifier on every object of the group.
 * Targets are handled one after another, with a stop check before each. Nothing this action has
 * already created is removed when it stops or fails.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.job.run.action.network.VmwareIsolatedNetworkService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates, before the VMs of the job are made on VMware, one isolated network per target (host,
 * cluster or resource pool) of the job objects that have a network adapter mapped to the isolated
 * network, and puts its identifier into those job objects' runtime info, where the NIC mapping of
 * the recovery takes it from. VmwareDestroyIsolatedNetwork takes the networks down after the run.
 */
@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractJobAction implements SupportsMainRun {

    /**
     * The bean is registered under this name, which differs from the class name, so lookups must
     * use the constant.
     */
    public static final String BEAN_NAME = "VmwareCreateIsolatedNetwork";

    @Autowired
    private VmwareIsolatedNetworkService vmwareIsolatedNetworkService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Map<String, List<JobObject>> targetLuVidToJobObjects = collectJobObjectsToIsolate(jobRunContext.getJob());
            // No object qualifies, so nothing is created and the response is skipped rather than
            // succeeded.
            if (targetLuVidToJobObjects.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            for (Map.Entry<String, List<JobObject>> entry : targetLuVidToJobObjects.entrySet()) {
                // A stop is noticed only between targets, so once a network is created its
                // identifier is written to every object of that group before the next check.
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                Identifiable targetLu = InventoryUtils.getExisting(gr, entry.getKey());
                // One network is created per distinct target: three objects on the same cluster
                // all receive the single identifier returned here.
                String networkIdentifier = vmwareIsolatedNetworkService.createIsolatedNetwork(targetLu);
                gr.write(() -> {
                    for (JobObject jobObject : entry.getValue()) {
                        // The objects come from the earlier read closure, so each is passed
                        // through gr.reattach before it is changed and saved.
                        JobObject localJobObject = gr.reattach(jobObject);
                        localJobObject.setIsolatedNetworkIdentifier(networkIdentifier);
                        gr.save(localJobObject);
                    }
                });
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * The job objects with a network adapter that is not skipped and is mapped to the isolated
     * network, by their target LU; objects without a target LU are left out.
     */
    private Map<String, List<JobObject>> collectJobObjectsToIsolate(Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                // Keys are target LU vids. The inner loop stops at the first matching adapter, so
                // an object with two NICs on the isolated network is listed only once.
                Map<String, List<JobObject>> result = new HashMap<>(3);
                for (JobObject jo : job.getObjects()) {
                    if (jo.getTargetLuVid() == null) {
                        continue;
                    }
                    for (ComponentMapping cm : jo.getComponentMappings()) {
                        // Either the adapter's target vid or its target network vid may name the
                        // isolated network; a skipped mapping or a source that is not a virtual
                        // NIC never qualifies.
                        if (!cm.isSkipped() && InventoryTypeService.isVirtualNic(cm.getSourceVid())
                                && (NetworkUtils.isIsolatedNetwork(cm.getTargetVid()) || NetworkUtils.isIsolatedNetwork(cm.getTargetNetworkVid()))) {
                            result.computeIfAbsent(jo.getTargetLuVid(), vid -> new ArrayList<>(3)).add(jo);
                            break;
                        }
                    }
                }
                // This is an unchecked cast through the generic execute signature; the caller
                // takes the result as a Map<String, List<JobObject>>.
                return (T) result;
            }
        });
    }
}
