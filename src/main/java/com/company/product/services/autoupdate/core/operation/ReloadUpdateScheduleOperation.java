/*
 * Turns the configured auto-update start date and timezone into one-shot tasks in the task
 * executor. There is a pre-action one minute before the start that pauses other schedules, the
 * product update itself, and a reminder email on the last weekday before the start. run builds
 * each Schedule and hands it to a helper, which skips an identical existing task, queues a new
 * one, or removes the task when the date has already passed. removeSchedules and
 * isExistingSchedule use the same fixed task UUIDs, so they see what run queued.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.sql.Time;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReloadUpdateScheduleOperation extends AbstractOperation {

	@Autowired
	private UpdateProductOperation updateProductOperation;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private EmailService emailService;

	@Autowired
	private AutoUpdateService autoUpdateService;

	@Autowired
	protected ScheduleService scheduleService;

	private static final String 	SCHEDULED_TASK_UPDATE_PRODUCT 					= "995C21CC06FE4F82A76C9758DD61284B";
	private static final String 	SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION 			= "988BFF2AD23146188D24696EDD01AA4D";
	private static final String 	SCHEDULED_PRE_ACTION_UPDATE_PRODUCT 			= "EE881BF524894D52977DC298EB896488";

	private static final int		PRE_ACTION_UPDATE_PRODUCT_START_DELAY			= 50;


	/**
	 * Returns the start date converted to the configured timezone, or null when no date or
	 * timezone is set. Errors are only logged, so the result can be set even when queuing failed.
	 */
	public DateTime run() {

		DateTime effectiveDate = null;

		try {

			DateTime startDate = autoUpdateService.getAutoUpdateScheduleStartDate();
			String timezoneStr = autoUpdateService.getAutoUpdateScheduleTimezone();

			if (startDate == null || timezoneStr == null) {
				return effectiveDate;
			}

			DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezoneStr));

			effectiveDate = DatetimeUtils.changeTimezone(startDate, timezone);
			// "now" is taken in the same zone, so a start date already in the past switches the
			// schedule off (0) instead of queuing it.
			DateTime now = (new DateTime()).withZone(timezone);
			Time startTime = new Time(startDate.getMillis());

			// 127 = all days of the week, 0 = disabled
			Schedule schedule = Schedule.createDaily(SCHEDULED_TASK_UPDATE_PRODUCT,
					Lang.get("autoupdate.update.product.schedule.triggered.name"), 
					startTime, null, timezoneStr, (effectiveDate.isBefore(now) ? 0 : 127),
					null, effectiveDate).runOnce();

			scheduleUpdateProduct(schedule, SCHEDULED_TASK_UPDATE_PRODUCT);

			// scheduling emailNotification operation:                
			final String emailList = autoUpdateService.getUserNotificationEmails();
			// The reminder goes out one day ahead and is moved back over the weekend (Joda days 6
			// and 7). For an update on Monday this steps from Sunday to Saturday to Friday.
			DateTime sendEmailDate = effectiveDate.minusDays(1);
			while(sendEmailDate.getDayOfWeek() > 5) {
				sendEmailDate = sendEmailDate.minusDays(1);
			}

			schedule = Schedule.createDaily(SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION,
					Lang.get("autoupdate.send.email.notification.schedule.triggered.name"), 
					startTime, null, timezoneStr, (sendEmailDate.isBefore(now) ? 0 : 127),
					null, sendEmailDate).runOnce();

			// The reminder schedule is always built but is queued only when notification addresses
			// are configured.
			if(StringUtils.isNotEmpty(emailList)){
				scheduleSendEmailNotification(schedule, SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION, RenderingUtils.prettyDate(effectiveDate, LocaleUtils.getTimestampFormat9()), emailList);
			}
		} catch (Throwable th) {
			alerter.error(th);
		}

		return effectiveDate;
	}

	public void removeSchedules() {
		taskExecutorService.removeTask(SCHEDULED_TASK_UPDATE_PRODUCT);
		taskExecutorService.removeTask(SCHEDULED_PRE_ACTION_UPDATE_PRODUCT);
		taskExecutorService.removeTask(SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION);
	}

	/**
	 * Only the update task is checked; the pre-action and reminder tasks are not considered.
	 */
	public boolean isExistingSchedule() {
		return taskExecutorService.getTaskSchedule(SCHEDULED_TASK_UPDATE_PRODUCT) != null;
	}

	private void scheduleUpdateProduct(Schedule schedule, String uuid) {
		// Zero on-days marks a start already in the past; in that case the update task is removed
		// instead of queued.
		if (schedule.getOn() > 0) {

			Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);

			// An equal existing schedule means nothing has changed, so neither the pre-action nor
			// the update task is queued again.
			if (schedule.equals(existingSchedule)) {
				alerter.l7info("autoupdate.update.product.same.schedule");
				return;
			}

			Schedule scheduleSuspendProcessing = Schedule.clone(schedule);
			scheduleSuspendProcessing.setUuid(SCHEDULED_PRE_ACTION_UPDATE_PRODUCT);
			scheduleSuspendProcessing.setName( Lang.get("autoupdate.update.product.pre.action.schedule.triggered.name"));

			//subtracting 1 minute from the start date for this initial schedule
			Time timeSchedule = scheduleSuspendProcessing.getStartTime();
			// A start of 02:00 gives a pre-action at 01:59 on the same day. At exactly midnight
			// the minute step wraps to 23:59, so the effective date also moves back a minute and
			// the pre-action lands on the day before.
			if(timeSchedule.getHours() == 0 && timeSchedule.getMinutes() == 0 && timeSchedule.getSeconds() == 0){
				scheduleSuspendProcessing.setEffectiveDateRaw(scheduleSuspendProcessing.getEffectiveDate().minusMinutes(1));
			}						
			timeSchedule.setMinutes(timeSchedule.getMinutes() - 1);
			
			taskExecutorService.queueUnique(scheduleSuspendProcessing.getUuid(), BasicAccountInfo.createMasterSystem(), scheduleSuspendProcessing, (TaskClosure) (factory) -> {			              

				// Pause all schedules from running
				try {
					Thread.sleep(PRE_ACTION_UPDATE_PRODUCT_START_DELAY * 1000); // wait 50 seconds to allow scheduled tasks to run
				} catch (InterruptedException e) {}
				
				//Disable all other scheduled tasks to prevent them from running in the meantime
				scheduleService.disableAll();
				// After everything is disabled, only the update schedule's UUID is enabled again,
				// so the update task can still fire a minute later.
				scheduleService.enable(CollectionUtils.arl(schedule.getUuid()));				
			} );		

			taskExecutorService.queueUnique(uuid, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) (factory) -> {			              

				try {
					// An InterruptedException here is treated as the product restarting and is
					// logged as info rather than as an error.
					updateProductOperation.run(AbstractRequest.INITIATOR.SCHEDULE);
				} catch (InterruptedException ie) {					
					alerter.l7info("autoupdate.restarting.product");
				} catch (AutoUpdateServiceException e) {
					alerter.error(e);
				} 
			} );

		} else {
			taskExecutorService.removeTask(uuid);
		}
	}

	/**
	 * Follows the same skip, queue or remove rule as scheduleUpdateProduct, without a pre-action.
	 * The message carries the already formatted start date and the product name read when the task
	 * fires.
	 */
	private void scheduleSendEmailNotification(Schedule schedule, String uuid, String dateTimeStr, String emailList) {
		if (schedule.getOn() > 0) {

			Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);

			if (schedule.equals(existingSchedule)) {
				alerter.l7info("autoupdate.send.email.notification.same.schedule");
				return;
			}

			taskExecutorService.queueUnique(uuid, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) (factory) -> {
				try {

					ProductVersion productVersion = VersionService.getProductVersion();
					final SendEmailRequest sendEmailRequest = new SendEmailRequest().setTo(emailList)
							.setSubject(Lang.get("autoupdate.schedule.update.reminder.email.subject"))
							.setMessage(Lang.get("autoupdate.schedule.update.reminder.email.message", dateTimeStr, productVersion.getProductName()))
							.useHtml();
					emailService.sendEmail(sendEmailRequest);

				} catch (Exception e) {
					alerter.error(e);
				}
			} );

		} else {
			taskExecutorService.removeTask(uuid);
		}
	}
}
