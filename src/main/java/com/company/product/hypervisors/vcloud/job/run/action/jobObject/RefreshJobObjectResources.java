/*
 * Refreshes from vCloud Director the vApp behind one job object. run reattaches the source object
 * and resolves its source vid through InventoryUtils. A vApp source is used directly and a VM
 * source gives its vApp, while anything else is skipped. The job's stop state is checked just
 * before VappService.refresh, and every result, errors included, comes back as a
 * RunJobObjectActionResponse. Prototype scope gives each lookup of the bean a new instance.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes, from vCloud Director, the vApp a job object backs up: the vApp itself, or the vApp
 * of the VM it names, with the vApp's VMs.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VcloudRefreshJobObjectResources";

    @Autowired
    private VappService vappService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext parentContext = request.getParentContext();
            // gr and alerter are not declared here, so they come from AbstractJobObjectAction. The
            // source object is reattached before its source vid is read.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // A vid that no longer resolves is a failure, not a skip.
            if (source == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.source.not.found", sourceObject.getSourceVid()));
            }
            Vapp vapp = source instanceof Vapp ? (Vapp) source
                    : source instanceof VirtualMachine ? ((VirtualMachine) source).getVapp() : null;
            // A VM with no vApp, or a source of any other type, is skipped.
            if (vapp == null) {
                return RunJobObjectActionResponse.skipped();
            }
            // The stop check comes after the lookups and before the refresh, so a job or source
            // vid that was stopped never starts a refresh.
            if (parentContext.isStopped() || parentContext.isInStoppedSourceVids(sourceObject.getSourceVid())) {
                return RunJobObjectActionResponse.stopped();
            }
            alerter.l7info("services.jobrunner.jo.action.refresh.resources", vapp.getName());
            vappService.refresh(vapp);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }
}
