/*
 * Ties the sending of queued notifications to the tenant lifecycle. Enabling a tenant queues a
 * silent periodic task that runs as the tenant's system account and calls sendQueuedNotifications.
 * Disabling or removing the tenant removes that task. All three steps find the task by the same
 * schedule id, which is built from the tenant id.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends the queued message notifications of each enabled tenant: queueNotification only stores
 * them, and a silent task of the tenant sends the pending ones every minute.
 */
@Service
public class MessageNotificationServiceEventHandlingService implements TenantLifecycleAware {

    private static final String SCHEDULE_UUID_PREFIX = "message-notification-queue-";
    private static final int SEND_EVERY_MINUTES = 1;

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        String tid = request.getTid();
        String name = Lang.get("services.notification.task.send.queued");
        // The schedule id is the prefix plus the tenant id, so tid "t1" gives
        // "message-notification-queue-t1". The task closure ignores its factory argument and only
        // triggers the send.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleUuid(tid), name, ScheduleConstants.EveryType.MINUTE, SEND_EVERY_MINUTES, null).beSilent(),
                (TaskClosure) factory -> messageNotificationService.sendQueuedNotifications());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        taskExecutorService.removeTask(scheduleUuid(request.getTid()));
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) throws Exception {
        taskExecutorService.removeTask(scheduleUuid(request.getTid()));
    }

    /**
     * Enable, disable and remove must all build the id here. A changed prefix would leave tasks
     * queued under the old id without anything to remove them.
     */
    private static String scheduleUuid(String tid) {
        return SCHEDULE_UUID_PREFIX + tid;
    }
}
