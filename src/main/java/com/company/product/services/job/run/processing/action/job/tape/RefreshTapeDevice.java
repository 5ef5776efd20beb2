/*
 * Refreshes the tape hardware behind a job's target before the job runs. run reads the job's first
 * job object inside a read closure, resolves its target storage, and branches: a tape device is
 * refreshed directly, and anything else is handled as a media pool whose devices are each
 * refreshed. The checks for a detached device and for a refresh already in progress raise alarms.
 * Only a directly targeted device turns those checks into a failed response; devices in a pool are
 * refreshed anyway.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError256;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshTapeDevice.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class RefreshTapeDevice extends AbstractJobTapeAction implements SupportsMainRun {
    
    public static final String BEAN_NAME = "RefreshTapeDevice";
    
    /**
     * Only the first job object's target storage is used, so every object of the job is taken to
     * share that target. Any throwable from the lookup or the refresh is reported through the
     * alerter, and the result is still succeeded.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            final Job job = request.getContext().getJob();
            // The job is reattached inside the read closure so that its object list can be loaded
            // there. The first object is then returned out of the closure.
            final JobObject firstJo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job localJob = gr.reattach(job);
                    return (T)localJob.getObjects().get(0);
                }
            });
            if (firstJo == null) {
                return RunJobActionResponse.skipped();
            }
            TargetTapeBackupStorage targetStorage = InventoryUtils.get(gr, firstJo.getTargetStorageVid());
            if (tapeService.isDevice(targetStorage)) {
                return refreshTapeDevice(job, (TapeDevice)targetStorage, true);
            } else {
                return refreshMediaPool((TapeMediaPool)targetStorage, job);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * onDevice separates a device targeted directly from one reached through a media pool.
     * Example: a detached device with onDevice true returns a non-retryable failure. The same
     * device with onDevice false only raises EventError256 and then falls through to the refresh
     * call. A busy device on the direct path fails, but the failure may be retried.
     */
    private RunJobActionResponse refreshTapeDevice(Job job, TapeDevice tapeDevice, boolean onDevice) throws Throwable {
        try {
            if (!checkAttached(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError256(job, tapeDevice));
                if (onDevice) {
                    return RunJobActionResponse.failed(Lang.get("services.tape.job.refresh.tape.device.detached.or.inconsistent")).setCanRetry(false);
                }
            } else if (tapeService.isRefreshing(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventJoex2(job, tapeDevice, Lang.get("services.tape.device.lock.refresh")));
                if (onDevice) {
                    return RunJobActionResponse.failed(Lang.get("services.tape.job.refresh.tape.device.busy")).setCanRetry(true);
                }
            }
            tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).refreshDeviceBeforeJobRun(job, tapeDevice);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(job, tapeDevice), "services.tape.job.refresh.tape.device.failed");
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    private RunJobActionResponse refreshMediaPool(TapeMediaPool tapeMediaPool, Job job) throws Throwable {
        List<TapeDevice> tapeDevices = tapeService.getByMediaPool(tapeMediaPool);
        // With a single device in the pool, that device's result is passed back. With several,
        // each device is refreshed and their results are discarded. An empty pool yields succeeded
        // without any refresh.
        if (tapeDevices.size()==1) {
            return refreshTapeDevice(job, tapeDevices.get(0), false);
        } else {
            for (TapeDevice tapeDevice : tapeDevices) {
                refreshTapeDevice(job, tapeDevice, false);
            }
        }
        return RunJobActionResponse.succeeded();
    }

    private boolean checkAttached(TapeDevice tapeDevice) {
        return tapeDevice.getStateInfo().getAttached();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.REFRESH_TAPE_DEVICE_ACTION_WEIGHT;
    }

}
