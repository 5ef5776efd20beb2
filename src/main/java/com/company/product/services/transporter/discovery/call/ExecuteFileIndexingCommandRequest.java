/*
 * Bundles the target transporter, the list of file indexing tasks, and a progress listener and a
 * stop listener for running an indexing command.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and chain = true makes each
 * setter return this.
 */
@Data
@Accessors(chain = true)
public class ExecuteFileIndexingCommandRequest {

    private TransporterHostInfo transporterHostInfo;
    private List<FileIndexingTask> fileIndexingTasks;
    private FileIndexingProgressListener listener;
    private StopListener stopListener;

}
