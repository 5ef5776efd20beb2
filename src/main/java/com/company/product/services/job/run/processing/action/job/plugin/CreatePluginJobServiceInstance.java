/*
 * Registers a HypervisorPluginHolder in the run context once per run. The holder's factory lambda
 * later creates plugin instances on demand through pluginService, turning each hypervisor type
 * into a plugin type. Repeated calls keep the holder that is already there. Any throwable is
 * logged and returned as a failed response instead of being thrown.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Puts the run's HypervisorPluginHolder into the run context, from which the data copies of the
 * job objects take the plugin job service of each hypervisor type. The plugins log through the
 * job's alerters.
 */
@Component(CreatePluginJobServiceInstance.BEAN_NAME)
@Scope("prototype")
public class CreatePluginJobServiceInstance extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CreatePluginJobServiceInstance";

    @Autowired
    private PluginService pluginService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            if (!context.hasActionState(HypervisorPluginHolder.class)) {
                // All plugins created through this holder share one log service, which ties their
                // output to this action's alerter and alerterDump.
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                // No plugin is created here; the lambda runs only when a data copy first asks the
                // holder for the job service of a hypervisor type.
                context.addActionState(new HypervisorPluginHolder(
                        hvType -> pluginService.createPluginInstance(PluginDtoHelperService.toPluginType(hvType), pluginLogService)));
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
