/*
 * Caches one JobService for each hypervisor type for the length of a run. getJobService is
 * synchronized, so job objects that ask for the same type at the same time create its plugin only
 * once; the results are kept in an EnumMap keyed by HvType.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.EnumMap;
import java.util.Map;

/**
 * Run state holding the plugin job services of a job run, one per hypervisor type. Each plugin is
 * created on first use by the given factory and its job service is kept for the rest of the run.
 */
public class HypervisorPluginHolder {

    /**
     * Creates the plugin instance of a hypervisor type.
     */
    @FunctionalInterface
    public interface PluginFactory {
        Plugin create(CommonConstants.HvType hvType) throws Exception;
    }

    private final PluginFactory pluginFactory;

    /**
     * Not thread-safe by itself; every access goes through the synchronized getJobService.
     */
    private final Map<CommonConstants.HvType, JobService> jobServices = new EnumMap<>(CommonConstants.HvType.class);

    public HypervisorPluginHolder(PluginFactory pluginFactory) {
        this.pluginFactory = pluginFactory;
    }

    /**
     * The job service of the hypervisor type's plugin. A plugin that runs no jobs throws
     * FeatureNotSupportedException; a plugin that cannot be created throws IllegalStateException
     * with the cause.
     */
    public synchronized JobService getJobService(CommonConstants.HvType hvType) {
        // A failed or unsupported creation puts nothing in the map, so the next call for that type
        // tries the factory again.
        JobService jobService = jobServices.get(hvType);
        if (jobService == null) {
            Plugin plugin;
            try {
                plugin = pluginFactory.create(hvType);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // A null plugin also fails this check and ends in FeatureNotSupportedException.
            if (!(plugin instanceof SupportsJobExecution)) {
                throw new FeatureNotSupportedException("the plugin of " + hvType + " does not run jobs");
            }
            jobService = ((SupportsJobExecution) plugin).getJobService();
            jobServices.put(hvType, jobService);
        }
        return jobService;
    }
}
