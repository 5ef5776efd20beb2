package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class RunRealtimeReplicationActionsTest {

    private final JobObject jobObject = new JobObject().setId(1L);
    private final JobExecution jobExecution = new JobExecution();

    /** The run's one job object; the job execution lookup fails, as a lost database connection would. */
    private class FailingExecutionResolver extends GenericResolver {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz, Long id) {
            if (clazz == JobExecution.class) {
                throw new IllegalStateException("job execution lookup failed");
            }
            return clazz == JobObject.class ? (T) jobObject : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <S, T extends S> T reattach(S item) {
            return (T) item;
        }
    }

    private static void inject(Object target, Class<?> declaringClass, String name, Object value) {
        Field field = ReflectionUtils.findField(declaringClass, name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Test
    void aRunnerThatFailsBeforeItStartsDoesNotKeepTheRunWaiting() {
        RunRealtimeReplicationActions action = new RunRealtimeReplicationActions();
        inject(action, AbstractJobAction.class, "gr", new FailingExecutionResolver());
        inject(action, AbstractJobAction.class, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null) {
            @Override
            public EventJobInfo getJobInfo() {
                return null;
            }
        });
        inject(action, RunRealtimeReplicationActions.class, "settingsService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SettingsService.class}, (proxy, method, args) -> Collections.singletonList("false")));
        StaticListableBeanFactory beanFactory = new StaticListableBeanFactory();
        beanFactory.addBean(RealtimeReplicationRunner.BEAN_NAME, new RealtimeReplicationRunner());
        inject(action, RunRealtimeReplicationActions.class, "beanFactory", beanFactory);
        inject(action, RunRealtimeReplicationActions.class, "eventRenderingService", new EventRenderingService() {
            @Override
            public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
                return null;
            }
        });

        jobExecution.setId(1L);
        jobExecution.setUseLastRunSavepointRetentionSetting(false);
        Job job = new Job().setType(Job.TYPE.REAL_TIME_REPLICATION).setJobOptions(new JobOptions());
        JobRunContext context = new JobRunContext(job, jobExecution, DateTime.now(), null, false, null, null, null, null);
        String vid = InventoryTypeService.toVid(ResourceConstants.TYPE.JOB_OBJECT, 1L);
        Map<String, ExecutionStepMetadata> steps = new HashMap<>();
        steps.put(vid, new ExecutionStepMetadata(1L, new SourceObjectInfo(vid, "vm", 1L, CommonConstants.HvType.VMWARE, false),
                ExecutionStepMetadata.RUN_TYPE.RUN, 0));
        context.addActionState(new ExecutionStepState(steps));
        RunJobActionRequest request = new RunJobActionRequest().setContext(context)
                .setJobRunListener(new JobRunListener(1L, ProgressListener.create(progress -> { })));

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            MultitenancyInfoService.setTenantIdentifier("master");
            action.run(request);
        });
    }
}
