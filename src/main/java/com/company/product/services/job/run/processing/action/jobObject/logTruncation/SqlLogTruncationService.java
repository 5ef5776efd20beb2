package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError104;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Uploads three scripts into a fixed guest folder, runs the bat, reads truncate.log, and turns the
 * exit code into warnings. Prototype scope keeps the injected script execution apart for each use.
 */
@Component
@Scope("prototype")
public class SqlLogTruncationService {

  /**
   * GeneralScriptExecution Service injection
   */
  @Autowired
  @Qualifier("GeneralScriptExecution")
  private ScriptExecution scriptExecution;

  /**
   * Alerter for log truncation
   */
  @Autowired
  @Qualifier("AlerterLogTruncation")
  private Alerter alerterSql;

  /**
   * Alerter execution job
   */
  @Autowired
  @Qualifier("AlerterJobs")
  private Alerter alerter;

  /**
   * Resource base folder for SQL actions
   */
  private static final String SQL_RESOURCE_BASE_FOLDER = "scripting/sql/";
  /**
   * Truncate script
   */
  private static final String TRUNCATE_SCRIPT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate.ps1";
  /**
   * Truncate 32bit script
   */
  private static final String TRUNCATE32_SCRIPT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate32bit.ps1";
  /**
   * Truncate bat
   */
  private static final String TRUNCATE_BAT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate.bat";

  /**
   * Truncation base folder
   */
  private static final String TRUNCATION_BASE_FOLDER = "c:\\acme_sql\\";
  /**
   * Truncate bat
   */
  private static final String TRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "truncate.bat";
  /**
   * Truncate Script
   */
  private static final String TRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate.ps1";
  /**
   * Truncate 32bit Script
   */
  private static final String TRUNCATE32_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate32bit.ps1";
  /**
   * Truncate log
   */
  private static final String TRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "truncate.log";

  /**
   * Action name for the events displayed on log screens at job execution steps
   */
  private static final String ACTION_NAME = Lang.get("services.job.scripting.sql.title");

  /**
   * Truncate transaction logs of MS SQL on the given machine
   *
   * @param vm                  VirtualMachine
   * @param credential          Credential for guest-things
   * @param pl                  Progress Listener
   * @param jobObjectRunContext Job object run context
   * @return True if truncation succeeded
   * @throws Exception Errors
   */
  public boolean truncate(
      Identifiable vm,
      Identifiable credential,
      ProgressListener pl,
      JobObjectRunContext jobObjectRunContext) throws Exception {
    try {
      alerter.l7info("services.job.scripting.sql.run.truncation", vm.getName());
      scriptExecution.init(vm, jobObjectRunContext);
      // The folder must exist before the uploads in truncateAction. The finally block removes it
      // again in every outcome.
      scriptExecution.createFolder(vm, credential, TRUNCATION_BASE_FOLDER);
      return truncateAction(vm, credential, pl);
    } catch (Exception e) {
      // Any Exception is passed to processException and reported as false. Errors are not caught
      // here.
      scriptExecution.processException(vm, e, ACTION_NAME);
      return false;
    } finally {
      // Deletion errors are swallowed, so they cannot replace the truncation result or the
      // exception.
      try {
        scriptExecution.deleteFolder(vm, credential, TRUNCATION_BASE_FOLDER);
      } catch (Exception ignored) {
        // nothing to do for cleanup
      }
      // Progress reaches 100 whether truncation succeeded, failed or threw.
      pl.report(100);
    }
  }

  /**
   * Implementation for truncate action
   *
   * @param vm          Inventory object
   * @param credential  Credential for guest-things
   * @param pl          Progress listener
   * @return True if truncation succeeded
   * @throws Exception Any exception
   */
  private boolean truncateAction(Identifiable vm, Identifiable credential, ProgressListener pl) throws Exception {
    // Upload truncate script
    try (InputStream inputStream = StreamUtils.getResourceAsStream(TRUNCATE_SCRIPT_RESOURCE)) {
      scriptExecution.uploadFile(vm, credential, inputStream, TRUNCATE_SCRIPT);
    }
    // Upload 32 bit truncate script
    try (InputStream inputStream = StreamUtils.getResourceAsStream(TRUNCATE32_SCRIPT_RESOURCE)) {
      scriptExecution.uploadFile(vm, credential, inputStream, TRUNCATE32_SCRIPT);
    }
    // Upload bat script
    try (InputStream inputStream = StreamUtils.getResourceAsStream(TRUNCATE_BAT_RESOURCE)) {
      scriptExecution.uploadFile(vm, credential, inputStream, TRUNCATE_BAT);
    }
    // Start program in guest
    Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, TRUNCATE_BAT, "", pl);

    // Copy the logs (if logs don't found we will fail next)
    int logsLength = 0;
    // The guest log is streamed into alerterSql at INFO. Any failure here, including a missing
    // log, leaves logsLength at 0, which the check below treats as failure.
    try (OutputStream os = alerterSql.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
      logsLength = scriptExecution.downloadFileToStream(vm, credential, TRUNCATE_LOG, os);
    } catch (Throwable ignored) {
      // nothing to do
    }
    // 0 is normal exit. All others are defined by script
    alerterSql.l7info("services.job.scripting.sql.truncation", exitCode, logsLength);

    // Success needs both exit code 0 and a non-empty log. An exit code of 0 with 0 bytes of log is
    // still a failure.
    if (exitCode != null && exitCode == 0 && logsLength != 0) {
      return true;
    } else {
      processLogTruncationScriptExitCode(exitCode, vm, logsLength);
      return false;
    }
  }

  /**
   * Process script return code (exit code)
   *
   * @param exitCode   exit code (result of script)
   * @param vm         Virtual machine to find name for all messages and raising events
   * @param logsLength The amount of log data downloaded from the guest
   */
  private void processLogTruncationScriptExitCode(Integer exitCode, Identifiable vm, int logsLength) {

    String vmName = vm.getName();
    // A null exit code is handled as 0. With an empty log this gives the free-space warning. With
    // a non-empty log it returns false and raises no warning.
    if (exitCode == null) {
      exitCode = 0;
    }

    switch (exitCode) {
      // Unlike the other cases, this warning is raised with SOURCE.JOB rather than JOB_EXECUTION.
      case 0:
        if (logsLength == 0) {
          // warning
          // exit code 0 + 0 log means no data. 0 log - means no disk space on C, but error code was not 1
          alerter.alarmWarning(
              EventConstants.SOURCE.JOB,
              new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.free.space"))
          );
        }
        break;
      // Codes 4, 6 and 8 raise EventError104. Codes 2, 3, 5, 7 and 10 raise EventError105.
      case 2:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sqlserver.not.found"))
        );
        break;
      case 3:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.connection"))
        );
        break;
      case 4:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.connection"))
        );
        break;
      case 5:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sql.version"))
        );
        break;
      case 6:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.sql.version"))
        );
        break;
      case 7:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sql.permission"))
        );
        break;
      case 8:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.sql.permission"))
        );
        break;
      case 10:
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.powershell.version"))
        );
        break;
      // Codes 1, 9 and any unlisted value raise no warning here, yet truncate still returns false.
      default:
        break;
    }
  }
}
