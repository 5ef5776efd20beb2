/*
 * Handles the tape cartridge after a tape job's run. It reads the device and drive ids from
 * TapeCartridgeExecutionOrderState and, if a cartridge is still in that drive, lets the device
 * integration move it. For backup copy jobs to tape, the cartridge's free space is updated first.
 * Errors from those integration calls are only logged and the action still succeeds; only errors
 * before them, such as in the lookups, fail it.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(EjectTapeCartridge.BEAN_NAME)
@Scope("prototype")
public class EjectTapeCartridge extends AbstractJobTapeAction implements SupportsPostRun {
    public static final String BEAN_NAME = "EjectTapeCartridge";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Job job = this.gr.reattach(request.getContext().getJob());
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            TapeDevice currentDevice = (TapeDevice) InventoryUtils.get(this.gr, tapeCartridgeState.getDeviceVid());
            Drive currentDrive = (Drive) InventoryUtils.get(this.gr, tapeCartridgeState.getDriveVid());
            // If either the device or the drive cannot be found, there is nothing to move and
            // success is returned.
            if (currentDevice != null && currentDrive != null) {
                TapeCartridge targetCartridge = this.tapeCartridgeService.getInsertedCartridgeInDrive(currentDrive);
                // An empty drive also counts as success.
                if (targetCartridge != null) {
                    try {
                        if (job.isBackupCopyToTape()) {
                            // Free space is read while the cartridge is still in the drive, so
                            // this must come before the move.
                            this.tapeService.getTapeDeviceJobServiceIntegration(currentDevice).updateTapeFreeSpace(currentDrive, targetCartridge);
                        }
                        this.tapeService.getTapeDeviceJobServiceIntegration(currentDevice).moveCartridgeAfterJobRunFinish(job, targetCartridge);
                    } catch (Throwable t2) {
                        this.alerter.error(t2);
                    }
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobActionResponse.failed(Lang.get("services.tape.job.eject.tape.cartridge.failed", new Object[0]));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.EJECT_TAPE_CARTRIDGE_ACTION_WEIGHT;
    }
}
