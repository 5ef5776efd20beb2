/*
 * Turns the replication's target folder path strings into stored Path objects on the target host
 * and records their vids. Inside one write on gr, it reattaches the source object and loads the
 * host from the target LU vid. It then resolves the job object's target storage path and each
 * component mapping's target through pathService. resolve keeps a per-run map keyed by normalized
 * path, so names that normalize alike cost one lookup. toVid maps a missing Path to a null vid.
 * The source object is saved with the new vids. Failures are reported and marked retryable.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before a replication copies data, records the folders of the target host that the replica's
 * configuration and disks go to (the job object's target storage path and each component's
 * target), so the job object and its components point at them by vid. A folder the host does not
 * know yet is read from the host and recorded.
 */
@Component(CreateTargetPaths.BEAN_NAME)
@Scope("prototype")
public class CreateTargetPaths extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervCreateTargetPaths";

    /**
     * Non-replication jobs make assertSupportedJob throw, and that failure is returned as
     * retryable.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * The only source of Path objects here: looks a folder up by normalized name on one host.
     */
    @Autowired
    private PathService pathService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);

            gr.write(() -> {
                SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
                // The host comes from the target LU vid, and every path in this run is resolved
                // against it.
                HypervHost host = (HypervHost) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());

                // Local to this write. For example, a configuration folder and a disk target that
                // normalize to the same path share one entry and one pathService call.
                Map<String, Path> paths = new HashMap<>(2);
                // Null or empty paths are skipped, so their existing vid stays as it was.
                if (!StringUtils.isEmpty(sourceObject.getTargetStoragePath())) {
                    sourceObject.setTargetStorageVid(toVid(resolve(paths, host, sourceObject.getTargetStoragePath())));
                }
                // Each component mapping is resolved independently; mappings with no target keep
                // their current target vid.
                for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                    if (!StringUtils.isEmpty(cm.getTarget())) {
                        cm.setTargetVid(toVid(resolve(paths, host, cm.getTarget())));
                    }
                }
                // The save happens inside the write, after all vids are set, so the object is
                // persisted once with every new vid.
                gr.save(sourceObject);
            });

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike ApplyOriginalInfoToTargetObject, failures here may be retried.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Normalizes before checking the map, so the cache key and the pathService argument are the
     * same string.
     */
    private Path resolve(Map<String, Path> paths, HypervHost host, String name) throws Exception {
        String normalized = HypervUtils.normalizePath(name);
        Path path = paths.get(normalized);
        if (path == null) {
            path = pathService.getByNameAndHost(normalized, host);
            paths.put(normalized, path);
        }
        return path;
    }

    /**
     * A null Path yields a null vid, which overwrites the previous vid on the object.
     */
    private static String toVid(Path path) {
        return path == null ? null : InventoryTypeService.toVid(path);
    }
}
