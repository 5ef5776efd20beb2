/*
 * Has no constructor arguments: the caller builds it empty and sets the job and each listener
 * through chained setters, so any field left unset is null. It carries the custom state, stop,
 * volatile object, event and session listeners, but no progress listener, unlike
 * ExecuteJobRequest.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Closes the last run of a plugin job, handing the plugin the job's current custom state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CloseJobRequest {

    private Job job;
    private JobCustomStateListener customStateListener;
    private JobStopListener stopListener;
    private JobVolatileObjectListener jobVolatileObjectListener;
    private PluginEventListener jobEventListener;
    private JobSessionListener jobSessionListener;
}
