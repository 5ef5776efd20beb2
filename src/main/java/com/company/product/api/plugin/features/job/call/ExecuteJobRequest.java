/*
 * Is built empty and filled through chained setters, so any listener or service the caller leaves
 * out is null. The listeners split by direction: most take reports from the plugin, while the stop
 * listener is polled by the plugin. The lock and quiescing services are there for the plugin to
 * call. Two event listeners are kept apart, so skipped-item reports have their own channel.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStorageSnapshotListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A plugin job together with the listeners and services through which the plugin reports back
 * while it runs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteJobRequest {

    private Job job;
    private JobProgressListener jobProgressListener;
    private JobCustomStateListener customStateListener;
    private JobVolatileObjectListener jobVolatileObjectListener;
    private JobStopListener jobStopListener;
    private PluginEventListener jobEventListener;
    /**
     * Separate from jobEventListener, but both share the PluginEventListener type, so passing one
     * in place of the other still compiles.
     */
    private PluginEventListener skippedItemsReportEventListener;
    private PluginLockService lockService;
    private QuiescingService quiescingService;
    private JobSavepointMetadataListener jobSavepointMetadataListener;
    private JobSessionListener jobSessionListener;
    private JobStorageSnapshotListener jobStorageSnapshotListener;
}
