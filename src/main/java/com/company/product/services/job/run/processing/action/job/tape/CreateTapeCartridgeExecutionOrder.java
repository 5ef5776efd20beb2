/*
 * Works out the order in which a tape job's source objects will be processed. The result is stored
 * in the run context as a new TapeCartridgeExecutionOrderState, which later tape actions look up
 * by class. It runs only for backup copy and the two tape recovery job types, and it logs the
 * order before reporting success.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateTapeCartridgeExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class CreateTapeCartridgeExecutionOrder extends AbstractJobTapeAction implements SupportsMainRun {
    public static final String BEAN_NAME = "CreateTapeCartridgeExecutionOrder";
    /**
     * The set of job types that assertSupportedJob accepts; any other type throws and ends in the
     * failure response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            Job job = this.gr.reattach(request.getContext().getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobRunContext context = request.getContext();
            // The order comes from the job held in the context, not the reattached copy used for
            // the type check.
            List<SourceObject> orderedList = this.jobService.resolveExecutionOrder(context.getJob());
            TapeCartridgeExecutionOrderState tapeCartridgeState = new TapeCartridgeExecutionOrderState(orderedList);
            // Adding a fresh state replaces nothing here. Later actions such as the full-backup
            // check and cartridge eject read the device, drive and flags from this object.
            context.addActionState(tapeCartridgeState);
            this.alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order", new Object[]{tapeCartridgeState.toStringJobObjects()});
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobActionResponse.failed(Lang.get("services.tape.job.create.execution.order.failed", new Object[0]));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.CREATE_TAPE_CARTRIDGE_EXECUTION_ORDER_ACTION_WEIGHT;
    }
}
