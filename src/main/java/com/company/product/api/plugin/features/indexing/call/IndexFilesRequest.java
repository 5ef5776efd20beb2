/*
 * Mutable request that bundles the transporter, the tasks for each volume, the listener that
 * receives results and a stop listener for the job. Only the implicit no-argument constructor
 * exists, so the fields are filled through chainable setters.
 */
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Indexes the files of savepoint volumes on a transporter, reporting the found objects to the
 * listener.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class IndexFilesRequest {

    private TransporterHostInfo hostInfo;
    /**
     * One FileIndexingTask for each volume to index.
     */
    private List<FileIndexingTask> fileIndexingTasks;
    private FileIndexingProgressListener listener;
    private JobStopListener stopListener;
}
