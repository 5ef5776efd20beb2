/*
 * Records recovery operations (item download, forward, export to share, SQL, Active Directory,
 * disk mount, NAS, file-level, file, Office 365 and Exchange) as recovery activities and keeps
 * those activities in step with later events. Each started listener builds a localized display
 * name and a JSON details string, then passes both to processDownloadForwardStarted, which wraps
 * them with the session and operation UUIDs in an ActivityRecovery and registers a RUNNING
 * activity through ActivityService. The completed listeners find that record again by
 * operationUuid and copy the event's status and description onto the activity, while the Office
 * 365 progress event only updates the processed-item count. The stored details are read back as
 * the generic RecoveryDto to reopen a session in start, to classify the activity in
 * getSpecificInfo, and to purge records when backup objects or savepoints are removed. The
 * listeners become active only after init registers the bean with the alerter.
 */
package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.recovery.dto.DiskMountRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.ExchangeRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileLevelRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.MsAdRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.NasRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.Office365RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDownloadDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryExportDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryForwardDto;
import com.company.product.services.activity.core.integration.recovery.dto.SqlRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.RecoveryDownloadCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryDownloadStartedEvent;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryCompleteEvent;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose listener and public methods, apart from getProgress and
 * getOffice365RecoveryActivityTarget, catch any Throwable, Errors included, and rethrow it wrapped
 * in ActivityRecoveryServiceException. Callers therefore see a single checked exception type.
 */
@Service
public class ActivityRecoveryService {
  @Autowired
  @Qualifier("AlerterFlr")
  private Alerter alerter;

  /**
   * Resolver used for every ActivityRecovery lookup, save and removal here. It is also passed to
   * InventoryUtils to resolve inventory objects by vid.
   */
  @Autowired
  private GenericResolver gr;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private ItemRecoveryService itemRecoveryService;

  @Autowired
  private EventRenderingService eventRenderingService;

  /**
   * Shared Gson instance. Details are written from type-specific DTOs, such as RecoveryDownloadDto
   * or SqlRecoveryDto, but read back only as RecoveryDto. Those readers use nothing from it except
   * the session request.
   */
  private static final Gson gson = SerializationUtils.getSharedGsonInstance();

  /**
   * Runs after field injection, so alerter is already set when the registration below happens.
   */
  @PostConstruct
  private void init() {
    // Registering this instance lets the alerter invoke the private @EventListener methods. No
    // event is recorded before this point.
    alerter.addListenersForInstance(this);
  }

  /**
   * Opens a RUNNING download activity. The name key depends on whether the session request has
   * object-level recovery support: with it the object-name template is used, otherwise the
   * file-name template, and the hostname is the template argument in both cases.
   */
  @EventListener
  private void onRecoveryDownloadStartedEvent(RecoveryDownloadStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String name = Lang.get(event.getSessionRequest().getOlrSupport() ?
          "activity.recovery.download.object.name" : "activity.recovery.download.file.name",
          event.getHostname());
      // Keeping the session request in the details is what later lets start reopen a session and
      // lets the removal helpers match backup objects and savepoints.
      String details = gson.toJson(new RecoveryDownloadDto().setSessionRequest(event.getSessionRequest())
          .setDownloadRequest(event.getDownloadRequest())
          .setHostname(event.getHostname()));

      // Correlates with the FLR session UUID from the event. The operation UUID becomes the key
      // that onRecoveryDownloadCompletedEvent looks the record up by.
      processDownloadForwardStarted(ActivityRecovery.TYPE.DOWNLOAD, event.getSessionUuid(),
          event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Opens a RUNNING forward activity. Its name is built from the forward request's recipient
   * (getTo), with the same object-or-file choice as the download handler.
   */
  @EventListener
  private void onRecoveryForwardStartedEvent(RecoveryForwardStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String name = Lang.get(event.getSessionRequest().getOlrSupport() ?
          "activity.recovery.forward.object.name" : "activity.recovery.forward.file.name",
          event.getForwardRequest().getTo());
      // Unlike the download details, no hostname is stored here, only the session and forward
      // requests.
      String details = gson.toJson(new RecoveryForwardDto()
          .setSessionRequest(event.getSessionRequest()).setForwardRequest(event.getForwardRequest()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.FORWARD, event.getSessionUuid(),
          event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Opens a RUNNING export-to-share activity named after the export path. There is no object/file
   * distinction for this type.
   */
  @EventListener
  private void onRecoveryExportStartedEvent(RecoveryExportStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String name = Lang.get("activity.recovery.export.file.name", event.getExportRequest().getPath());
      String details = gson.toJson(new RecoveryExportDto().setSessionRequest(event.getSessionRequest())
          .setExportRequest(event.getExportRequest()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.EXPORT_TO_SHARE, event.getSessionUuid(),
          event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Common start path for every started listener, not only download and forward. It builds the
   * ActivityRecovery and asks ActivityService to create a RECOVERY activity in RUNNING state
   * stamped with the current time. The record is not saved here; it travels with the createNew
   * call.
   */
  private void processDownloadForwardStarted(ActivityRecovery.TYPE type, String sessionUuid, String operationUuid,
                                             String name, String details) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = new ActivityRecovery()
          .setSessionUuid(sessionUuid)
          .setOperationUuid(operationUuid)
          .setType(type)
          .setDetails(details)
          .setProcessedItem(0L);

      // Every activity created through this path is attributed to a user initiator.
      Activity.INITIATOR initiator = Activity.INITIATOR.USER;

      activityService.createNew(name, Activity.TYPE.RECOVERY, Activity.STATUS.RUNNING,
          DatetimeUtils.getCurrentDatetime(), activityRecovery, initiator,  null);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Records a failure that had no running activity of its own. It copies name, activity type,
   * recovery type and details from the original record into a brand-new activity, leaving the
   * original untouched. A null originalRecoveryActivityId records nothing.
   */
  private void processRecoveryFailed(String sessionUuid, String operationUuid, String error, Long originalRecoveryActivityId)
      throws ActivityRecoveryServiceException {
    try {
      // nothing to do without the original activity
      if (originalRecoveryActivityId == null) {
        return;
      }
      // The id is used as the ActivityRecovery primary key, not an Activity id. The activity is
      // reached through the record.
      ActivityRecovery originalActivityRecovery = gr.get(ActivityRecovery.class, originalRecoveryActivityId);
      Activity originalActivity = originalActivityRecovery.getActivity();

      ActivityRecovery activityRecovery = new ActivityRecovery()
              .setSessionUuid(sessionUuid)
              .setOperationUuid(operationUuid)
              .setType(originalActivityRecovery.getType())
              .setDetails(originalActivityRecovery.getDetails())
              .setProcessedItem(0L);
      // The copy is created directly in FAILED state with the new session and operation UUIDs from
      // the failure event.
      Long activityId = activityService.createNew(originalActivity.getName(), originalActivity.getType(),
              Activity.STATUS.FAILED, DatetimeUtils.getCurrentDatetime(),
              activityRecovery, Activity.INITIATOR.USER, null);
      // A second call attaches the error text and a finish time, because the createNew call above
      // carries no description.
      activityService.update(activityId, Activity.STATUS.FAILED,
              error, DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Finishes a download activity. The status enum on the event is converted to Activity.STATUS by
   * DtoHelperService, and the description and current time are stored with it.
   */
  @EventListener
  private void onRecoveryDownloadCompletedEvent(RecoveryDownloadCompletedEvent event) throws ActivityRecoveryServiceException {
    try {
      // operationUuid is the only link between started and completed events, so it has to identify
      // a single record. A failing lookup or a missing activity surfaces as the wrapped exception.
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same operationUuid correlation and status copy as the download completion, for forward
   * operations.
   */
  @EventListener
  private void onRecoveryForwardCompletedEvent(RecoveryForwardCompletedEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same operationUuid correlation and status copy, for export-to-share operations.
   */
  @EventListener
  private void onRecoveryExportCompletedEvent(RecoveryExportCompletedEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts a SQL recovery activity. Unlike the download, forward and export handlers, it is keyed
   * on the agent session UUID rather than the FLR session UUID.
   */
  @EventListener
  private void onAgentRecoveryStartedEvent(SqlRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      SqlRecoveryRequestDto sqlRecovery = event.getSqlRecovery();
      // The name can throw FeatureNotSupportedException for an unsupported location. That aborts
      // the start, and no activity is created.
      String name = createMsSqlRecoveryActivityName(sqlRecovery, event.getAgentSessionRequestDto());
      String details = gson.toJson(new SqlRecoveryDto().setSessionRequest(event.getSessionRequest())
              .setSqlRecoveryRequestDto(sqlRecovery)
              .setAgentSessionRequestDto(event.getAgentSessionRequestDto()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_SQL, event.getAgentSessionUuid(),
              event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Builds the SQL activity name from the target. Without a vid, the target is a generic label
   * plus the agent's IP address. With a vid, the target is the inventory object's name and the
   * hypervisor-specific source label. Every location other than EXPORT, ORIGINAL and CUSTOM
   * throws.
   */
  private String createMsSqlRecoveryActivityName(SqlRecoveryRequestDto sqlRecovery,
                                                AgentSessionRequestDto agentSessionRequestDto) {
    String name;
    switch (sqlRecovery.getLocation()) {
      case EXPORT:
      case ORIGINAL:
      case CUSTOM:
        String targetType, targetName;

        String vid = agentSessionRequestDto.getVid();
        if (vid == null) {
          targetType = Lang.get("activity.recovery.sql.generic.target");
          targetName = agentSessionRequestDto.getIpAddress();
        } else {
          Identifiable targetVm = InventoryUtils.get(this.gr, vid);
          // The hypervisor type is derived from the vid itself, so a label is produced even when
          // the inventory lookup above returned nothing.
          TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
          targetType = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false);
          // A vid with no inventory object is shown with the localized not-available text instead
          // of a name.
          targetName = targetVm == null ? Lang.get("common.na"): targetVm.getName();
        }

        // The template arguments are ordered name first, then type, for example an IP address
        // followed by the generic target label.
        name = Lang.get("activity.recovery.sql.name", targetName, targetType);
        break;
      default:
        throw new FeatureNotSupportedException("unsupported location type: " +
                sqlRecovery.getLocation());
      }
      return name;
  }

  /**
   * Same operationUuid correlation and status copy, for SQL recoveries.
   */
  @EventListener
  private void onAgentRecoveryCompletedEvent(SqlRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
              "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
              DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
              DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts an Active Directory recovery activity, keyed on the agent session UUID like the SQL
   * one.
   */
  @EventListener
  private void onMsAdRecoveryStartedEvent(MsAdRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      MsAdRecoveryRequestDto msadRecovery = event.getMsadRecovery();
      String name = createMsAdRecoveryActivityName(msadRecovery, event.getAgentSessionRequestDto());
      String details = gson.toJson(new MsAdRecoveryDto().setSessionRequest(event.getSessionRequest())
              .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
              .setMsAdRecoveryRequestDto(msadRecovery));

      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_MSAD, event.getAgentSessionUuid(),
              event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Names an AD recovery. targetType starts empty because a CIFS export sets only the share path,
   * so that name has an empty type part. Every other accepted branch resolves both values from the
   * agent session, in the same way as the SQL name.
   */
  private String createMsAdRecoveryActivityName(MsAdRecoveryRequestDto adRecovery,
                                                 AgentSessionRequestDto agentSessionRequestDto) {
    String name;
    String targetType = "", targetName;
    switch (adRecovery.getRecoveryType()) {
      case EXPORT:
        // Only an export whose location is CIFS is named after its path. Any other export location
        // falls through to the target-machine naming.
        if (adRecovery.getLocation().equals(MsAdRecoveryRequestDto.LOCATION.CIFS)) {
          targetName = adRecovery.getPath();
        } else {
          // export not to a share is named like a recovery to the original location
          String vid = agentSessionRequestDto.getVid();
          if (vid == null) {
            targetType = Lang.get("activity.recovery.msad.generic.target");
            targetName = agentSessionRequestDto.getIpAddress();
          } else {
            Identifiable targetVm = InventoryUtils.get(this.gr, vid);
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
            targetType = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false);
            targetName = targetVm == null ? Lang.get("common.na"): targetVm.getName();
          }
        }
        break;
      // ORIGINAL and CUSTOM repeat the non-CIFS export logic: generic label and IP address without
      // a vid, otherwise the inventory name (or not-available) and the hypervisor label.
      case ORIGINAL:
      case CUSTOM:
        String vid = agentSessionRequestDto.getVid();
        if (vid == null) {
          targetType = Lang.get("activity.recovery.msad.generic.target");
          targetName = agentSessionRequestDto.getIpAddress();
        } else {
          Identifiable targetVm = InventoryUtils.get(this.gr, vid);
          TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
          targetType = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false);
          targetName = targetVm == null ? Lang.get("common.na"): targetVm.getName();
        }
        break;
      // Recovery types other than EXPORT, ORIGINAL and CUSTOM throw, which aborts the started
      // handler before any activity exists.
      default:
        throw new FeatureNotSupportedException("unsupported location type: " +
                adRecovery.getRecoveryType());
    }
    name = Lang.get("activity.recovery.msad.name", targetName, targetType);
    return name;
  }

  /**
   * Same operationUuid correlation and status copy, for AD recoveries.
   */
  @EventListener
  private void onMsAdRecoveryCompletedEvent(MsAdRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
              "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
              DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
              DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts a disk-mount activity named after the backup object and the target's
   * hypervisor-specific label.
   */
  @EventListener
  private void onDiskMountStartedEvent(DiskMountStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      Identifiable vm = InventoryUtils.get(this.gr, event.getAgentSessionRequestDto().getVid());

      // Prefers the resolved inventory object's own hypervisor type. It falls back to the session
      // request's type when the vid resolves to nothing or to an object without a hypervisor type.
      CommonConstants.HvType hvType;
      if (Objects.nonNull(vm) && vm instanceof HypervisorTypeAware) {
        hvType = ((HypervisorTypeAware) vm).getHvType();
      } else {
        hvType = event.getSessionRequest().getHvType();
      }

      String targetObject = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType).getSourceObject(false);
      String name = Lang.get("activity.recovery.disk.mount.name", event.getBackupObjectName(), targetObject);
      String details = gson.toJson(new DiskMountRecoveryDto()
              .setDiskMountRequestDto(event.getDiskMountRequestDto())
              .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
              .setSessionRequest(event.getSessionRequest()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.DISK_MOUNT, event.getAgentSessionUuid(),
              event.getOperationUuid(), name, details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same operationUuid correlation and status copy, for disk mounts.
   */
  @EventListener
  private void onDiskMountRecoveryCompletedEvent(DiskMountCompletedEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
              "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
              DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
              DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts a NAS recovery activity. It is keyed on the FLR session UUID from the event, not an
   * agent session.
   */
  @EventListener
  private void onNasRecoveryStartedEvent(NasRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String details = gson.toJson(new NasRecoveryDto()
              .setNasRecoveryRequest(event.getNasRecoveryRequest())
              .setSessionRequest(event.getSessionRequest()));
      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_NAS, event.getSessionUuid(),
              event.getOperationUuid(), createNasRecoveryActivityName(event), details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Failure of any recovery type is funnelled into processRecoveryFailed, which writes a separate
   * FAILED activity rather than updating a running one.
   */
  @EventListener
  private void onCommonRecoveryFailedEvent(CommonRecoveryFailedEvent event) throws ActivityRecoveryServiceException {
    try {
      processRecoveryFailed(event.getSessionUuid(), event.getOperationUuid(),
              event.getStatusDesc(), event.getOriginalRecoveryActivityId());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }
  
  /**
   * Starts a file-level recovery activity, keyed on the FLR session UUID, with its name built by
   * createFileLevelRecoveryActivityName.
   */
  @EventListener
  private void onFileLevelRecoveryStartedEvent(FileLevelRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String details = gson.toJson(new FileLevelRecoveryDto()
          .setFileLevelRecoveryRequest(event.getFileLevelRecoveryRequest())
          .setSessionRequest(event.getSessionRequest()));
      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_FILE_LEVEL, event.getSessionUuid(), event.getOperationUuid(),
          createFileLevelRecoveryActivityName(event), details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * The target is filled in only for a CUSTOM recovery to a CIFS or NFS share. For example, CUSTOM
   * with NFS yields the share path, while ORIGINAL, or CUSTOM with another location, passes null
   * as the target argument.
   */
  private String createNasRecoveryActivityName(NasRecoveryStartedEvent event) {
    String activityName = Lang.get("activity.recovery.nas.name");
    String recoveryTarget = null;

    CommonRecoveryRequest.RecoveryType recoveryType = event.getNasRecoveryRequest().getRecoveryType();
    CommonRecoveryRequest.ExportLocation recLoc = event.getNasRecoveryRequest().getLocation();
    if (recoveryType.equals(CommonRecoveryRequest.RecoveryType.CUSTOM) &&
        (recLoc.equals(CommonRecoveryRequest.ExportLocation.CIFS) ||
            recLoc.equals(CommonRecoveryRequest.ExportLocation.NFS))) {
      recoveryTarget = event.getNasRecoveryRequest().getPathToTheShare();
    }

    // use original if CUSTOM location not selected
    return Lang.get("activity.recovery.nas.description", activityName, recoveryTarget);
  }

  /**
   * Same share rule as the NAS name, plus a target-object label. That label is the export-share
   * text for a custom share and an empty string otherwise, while the target stays null.
   */
  private String createFileLevelRecoveryActivityName(FileLevelRecoveryStartedEvent event) {
    String activityName = Lang.get("activity.recovery.filelevel.name");
    String recoveryTarget = null;
    String targetObject = "";

    CommonRecoveryRequest.RecoveryType recoveryType = event.getFileLevelRecoveryRequest().getRecoveryType();
    CommonRecoveryRequest.ExportLocation recLoc = event.getFileLevelRecoveryRequest().getLocation();
    if (recoveryType.equals(CommonRecoveryRequest.RecoveryType.CUSTOM) &&
        (recLoc.equals(CommonRecoveryRequest.ExportLocation.CIFS) ||
            recLoc.equals(CommonRecoveryRequest.ExportLocation.NFS))) {
      // custom path in filesystem
      recoveryTarget = event.getFileLevelRecoveryRequest().getPathToTheShare();
      targetObject = Lang.get("activity.recovery.target.exportshare");
    }

    return Lang.get("activity.recovery.filelevel.description", activityName, recoveryTarget, targetObject);
  }

  /**
   * Same operationUuid correlation and status copy, for NAS recoveries.
   */
  @EventListener
  private void onNasRecoveryCompleteEvent(NasRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
              "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
              DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
              DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same operationUuid correlation and status copy, for file-level recoveries.
   */
  @EventListener
  private void onFileLevelRecoveryCompleteEvent(FileLevelRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts a file recovery activity, keyed on the agent session UUID, storing the session, file
   * recovery and agent session requests as details.
   */
  @EventListener
  private void onFileRecoveryStartedEvent(FileRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
    try {
      String details = gson.toJson(new FileRecoveryDto()
              .setSessionRequest(event.getSessionRequest())
              .setFileRecoveryRequestDto(event.getFileRecovery())
              .setAgentSessionRequestDto(event.getAgentSessionRequestDto()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_FILE, event.getAgentSessionUuid(),
              event.getOperationUuid(), createFileRecoveryActivityName(event), details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * A CUSTOM recovery to a CIFS or NFS share is named after its path with the export-share label.
   * Every other case is named after the target machine, using its inventory name or, failing that,
   * its IP address. The label in that case comes from the hypervisor type.
   */
  private String createFileRecoveryActivityName(FileRecoveryStartedEvent event) {
    String activityName = Lang.get("activity.recovery.name.file");
    String recoveryTarget = null;

    FileRecoveryRequestDto.RECOVERY_TYPE recoveryType = event.getFileRecovery().getRecoveryType();
    FileRecoveryRequestDto.LOCATION recLoc = event.getFileRecovery().getLocation();

    // Starts from the session's hypervisor type, which is replaced below when the target object
    // reports its own type.
    CommonConstants.HvType hvType = event.getSessionRequest().getHvType();
    String targetObject;

    if (recoveryType.equals(FileRecoveryRequestDto.RECOVERY_TYPE.CUSTOM) &&
        (recLoc.equals(FileRecoveryRequestDto.LOCATION.CIFS) ||
            recLoc.equals(FileRecoveryRequestDto.LOCATION.NFS))) {
      // custom path in filesystem
      recoveryTarget = event.getFileRecovery().getPath();
      targetObject = Lang.get("activity.recovery.target.exportshare");
    } else {
      Identifiable vm = InventoryUtils.get(this.gr, event.getAgentSessionRequestDto().getVid());

      if (Objects.nonNull(vm)) {
        recoveryTarget = vm.getName();
        if (vm instanceof HypervisorTypeAware) {
          hvType = ((HypervisorTypeAware) vm).getHvType();
        }
      }
      // Covers both a missing inventory object and an object with an empty name, so the name
      // always has some target text from the agent session.
      if (StringUtils.isEmpty(recoveryTarget)) {
        recoveryTarget = event.getAgentSessionRequestDto().getIpAddress();
      }

      JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType);
      targetObject = jobTypeDescriptor.getSourceObject(false);
    }

    return Lang.get("activity.recovery.file.description", activityName, recoveryTarget, targetObject);
  }

  /**
   * Starts an Office 365 recovery activity, keyed on the FLR session UUID. Its processed-item
   * count is later updated by onOffice365RecoveryProgressEvent.
   */
  @EventListener
  private void onOffice365RecoveryStartedEvent(Office365RecoveryStartedEvent event)
      throws ActivityRecoveryServiceException {
    try {
      String details = gson.toJson(new Office365RecoveryDto()
          .setSessionRequest(event.getSessionRequest())
          .setOffice365RecoveryRequest(event.getOffice365RecoveryRequest()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_OFFICE365, event.getSessionUuid(),
          event.getOperationUuid(), createOffice365RecoveryActivityName(event), details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * An ORIGINAL recovery uses a template with only the activity name. Any other type names the
   * target mailbox and an app-specific label, so an unsupported app type throws only outside
   * ORIGINAL recoveries.
   */
  private String createOffice365RecoveryActivityName(Office365RecoveryStartedEvent event) {
    String activityName = Lang.get("activity.recovery.name.office365.object");

    return event.getOffice365RecoveryRequest().getRecoveryType() == CommonRecoveryRequest.RecoveryType.ORIGINAL ?
        Lang.get("activity.recovery.original.location.description", activityName) :
        Lang.get("activity.recovery.office365.description", activityName,
            event.getOffice365RecoveryRequest().getTargetMailboxName(),
            getOffice365RecoveryActivityTarget(event.getSessionRequest().getAppType()));
  }

  /**
   * Maps each of the five supported app types to its localized target label. Any other value
   * reaches the throw after the switch, and a null appType fails in the switch itself.
   */
  public String getOffice365RecoveryActivityTarget(FlrConstants.APP_TYPE appType) {
    switch (appType) {
      case EXCHANGE:
        return Lang.get("activity.recovery.target.mailbox");
      case ONE_DRIVE:
        return Lang.get("activity.recovery.target.onedrive");
      case SHARE_POINT:
        return Lang.get("activity.recovery.target.site");
      case O365_GROUP:
        return Lang.get("activity.recovery.target.group");
      case O365_TEAMS:
        return Lang.get("activity.recovery.target.teams");
    }
    throw new FeatureNotSupportedException("unsupported Office 365 recovery activity target type: " + appType);
  }

  /**
   * Same operationUuid correlation and status copy, for Office 365 recoveries.
   */
  @EventListener
  private void onOffice365RecoveryCompleteEvent(Office365RecoveryCompleteEvent event)
      throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Progress updates touch only the record, never the activity status. The recovered-item count
   * replaces the stored value rather than being added to it, and the record is saved directly
   * through the resolver.
   */
  @EventListener
  private void onOffice365RecoveryProgressEvent(Office365RecoveryProgressEvent event)
      throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());
      activityRecovery.setProcessedItem(event.getRecoveredItem());
      gr.save(activityRecovery);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Starts an Exchange recovery activity, keyed on the agent session UUID.
   */
  @EventListener
  private void onExchangeRecoveryStartedEvent(ExchangeRecoveryStartedEvent event)
      throws ActivityRecoveryServiceException {
    try {
      String details = gson.toJson(new ExchangeRecoveryDto()
          .setSessionRequest(event.getSessionRequest())
          .setExchangeRecoveryRequestDto(event.getRecoveryRequestDto())
          .setAgentSessionRequestDto(event.getAgentSessionRequestDto()));

      processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_EXCHANGE, event.getAgentSessionUuid(),
          event.getOperationUuid(), createExchangeRecoveryActivityName(event), details);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Picks the target in priority order. First is an export to CIFS (path and share label), then a
   * target mailbox (mailbox name and label), then a target database (name and label), then, for a
   * non-NONE hypervisor, the VM's inventory name. The IP address is used when nothing else
   * produced a target.
   */
  private String createExchangeRecoveryActivityName(ExchangeRecoveryStartedEvent event) {
    ExchangeRecoveryRequestDto.RecoveryType recoveryType = event.getRecoveryRequestDto().getRecoveryType();
    ExchangeRecoveryRequestDto.ExportLocation exportLocation = event.getRecoveryRequestDto().getExportLocation();

    CommonConstants.HvType hvType = event.getSessionRequest().getHvType();
    String activityName = Lang.get("activity.recovery.name.object");
    String recoveryTarget = null;
    String targetObject = null;

    if (Objects.equals(ExchangeRecoveryRequestDto.RecoveryType.EXPORT, recoveryType) &&
        Objects.equals(ExchangeRecoveryRequestDto.ExportLocation.CIFS, exportLocation)) {
      recoveryTarget = event.getRecoveryRequestDto().getExportPath();
      targetObject = Lang.get("activity.recovery.target.exportshare");
    } else {
      if (!StringUtils.isEmpty(event.getRecoveryRequestDto().getTargetMailbox())) {
        // exchange recovery
        recoveryTarget = event.getRecoveryRequestDto().getMailboxName();
        targetObject = Lang.get("activity.recovery.target.mailbox");
      } else if (!StringUtils.isEmpty(event.getRecoveryRequestDto().getTargetDatabase())) {
        // database recovery: keep only the part after the last backslash
        recoveryTarget = event.getRecoveryRequestDto().getTargetDatabase();
        // Keeps only the text after the last backslash. For example, a database value of
        // "SRV\DB01" becomes "DB01", while a value without a backslash stays as it is.
        if (recoveryTarget.indexOf('\\') >= 0) {
          recoveryTarget = recoveryTarget.substring(recoveryTarget.lastIndexOf('\\') + 1);
        }
        targetObject = Lang.get("activity.recovery.target.database");
      } else if (hvType != CommonConstants.HvType.NONE) {
        // vm recovery
        Identifiable vm = InventoryUtils.get(this.gr, event.getAgentSessionRequestDto().getVid());
        if (Objects.nonNull(vm)) {
          recoveryTarget = vm.getName();
        }
      }
      // Reached for the mailbox and database branches too, so an empty mailbox name or database
      // tail is also replaced by the agent's IP address.
      if (StringUtils.isEmpty(recoveryTarget)) {
        recoveryTarget = event.getAgentSessionRequestDto().getIpAddress();
      }

      JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType);
      // The hypervisor source label is used only when no mailbox or database label was chosen,
      // which is the VM and IP-address cases.
      if (StringUtils.isEmpty(targetObject)) {
        targetObject = jobTypeDescriptor.getSourceObject(false);
      }
    }

    return Lang.get("activity.recovery.exchange.description", activityName, recoveryTarget, targetObject);
  }

  /**
   * Same operationUuid correlation and status copy, for Exchange recoveries.
   */
  @EventListener
  private void onExchangeRecoveryCompleteEvent(ExchangeRecoveryCompleteEvent event)
      throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
          "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
          DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
          DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same operationUuid correlation and status copy, for file recoveries.
   */
  @EventListener
  private void onFileRecoveryCompleteEvent(FileRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null,
              "operationUuid", event.getOperationUuid());

      activityService.update(activityRecovery.getActivity().getId(),
              DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(),
              DatetimeUtils.getCurrentDatetime());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Wraps the single removed backup object id in a list so the bulk removal path does the work.
   */
  @EventListener
  private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event) throws ActivityRecoveryServiceException {
    try {
      List<Long> boIdList = new ArrayList<>();
      boIdList.add(event.getBoId());

      this.removeByBoIds(boIdList);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Bulk variant. A null or empty id list is a no-op in removeByBoIds.
   */
  @EventListener
  private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event) throws ActivityRecoveryServiceException {
    try {
      this.removeByBoIds(event.getBoIds());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Although this is the single-savepoint event, it already carries a list of savepoint ids, which
   * goes straight to the bulk removal helper.
   */
  @EventListener
  private void onSavepointRemovedEvent(SavepointRemovedEvent event) throws ActivityRecoveryServiceException {
    try {
      this.removeBySavepointIds(event.getSpIdList());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  @EventListener
  private void onSavepointBulkRemovedEvent(SavepointBulkRemovedEvent event) throws ActivityRecoveryServiceException {
    try {
      this.removeBySavepointIds(event.getSpIds());
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Reopens an item-recovery session for an existing activity. It rebuilds an OpenRequest from the
   * stored session request: hypervisor type, target, savepoint, OLR support, app scan, app type
   * converted to FlrConstants.APP_TYPE, and proxy transporter. It then stores the new session UUID
   * on the record, leaving the operation UUID unchanged.
   */
  public void start(Long activityId) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = getByActivityId(activityId);
      RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
      SessionRequestDto createRequest = dto.getSessionRequest();
      // The session is opened under the user session id that AuthenticationInfoService reports for
      // the current call, not the one that started the original recovery.
      OpenRequest openRequest = new OpenRequest().setHvType(createRequest.getHvType())
          .setUserSessionId(AuthenticationInfoService.getUserSessionId())
          .setType(createRequest.getTargetType()).setId(createRequest.getTargetId())
          .setSpId(createRequest.getSavePointId()).setOlrSupport(createRequest.getOlrSupport())
          .setAppScan(createRequest.getAppScan()).
              setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType()))
          .setProxyTransporterVid(createRequest.getProxyTransporterVid());
      OpenResponse openResponse = itemRecoveryService.createSession(openRequest);
      activityRecovery.setSessionUuid(openResponse.getSessionUuid());
      // Saving here is what makes later stop calls and crash checks use the new session UUID.
      gr.save(activityRecovery);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Stops the running operation identified by the record's session and operation UUIDs. Only
   * reasonDescription is passed on to the item recovery service, and an activity with no recovery
   * record is silently ignored.
   */
  public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery recoveryDownload = getByActivityId(activityId);
      if (recoveryDownload != null) {
        // Only the operation is stopped; the recovery session itself is kept.
        itemRecoveryService.stopOperation(recoveryDownload.getSessionUuid(),
            recoveryDownload.getOperationUuid(), reasonDescription);
      }
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Deletes the recovery record matched by its activity's id. The Activity itself is not removed
   * here.
   */
  public void remove(Long activityId) throws ActivityRecoveryServiceException {
    try {
      gr.removeByAttribute(ActivityRecovery.class, null, "activity.id", activityId);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Loads every recovery record, parses its details, and deletes those whose session request
   * targets one of the given backup object ids. For example, with [7], a record whose targetId is
   * 7 is removed. The early return skips this full scan for a null or empty list.
   */
  private void removeByBoIds(List<Long> boIdList) throws ActivityRecoveryServiceException {
    try {
      if (boIdList == null || boIdList.isEmpty()) {
        return;
      }
      List<ActivityRecovery> activityRecoveries = gr.getAll(ActivityRecovery.class);
      activityRecoveries.forEach(activityRecovery -> {
        RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
        // Records whose details parse to nothing or carry no session request are kept, because
        // they cannot be matched.
        if (dto != null && dto.getSessionRequest() != null && boIdList.contains(dto.getSessionRequest().getTargetId())) {
          gr.remove(activityRecovery);
        }
      });
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Same full scan as removeByBoIds, matching each record's savepoint id instead of its target id.
   */
  private void removeBySavepointIds(List<Long> spIdList) throws ActivityRecoveryServiceException {
    try {
      if (spIdList == null || spIdList.isEmpty()) {
        return;
      }
      List<ActivityRecovery> activityRecoveries = gr.getAll(ActivityRecovery.class);
      activityRecoveries.forEach(activityRecovery -> {
        RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
        if (dto != null && dto.getSessionRequest() != null && spIdList.contains(dto.getSessionRequest().getSavePointId())) {
          gr.remove(activityRecovery);
        }
      });
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Links the record to the given activity and saves it. It returns the ActivityRecovery's id, not
   * the activity's.
   */
  public Long createNew(Activity activity, ActivityRecovery activityRecovery) throws ActivityRecoveryServiceException {
    try {
      activityRecovery.setActivity(activity);

      return gr.save(activityRecovery).getId();
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  public int getProgress(Activity activity) throws ActivityRecoveryServiceException {
    // progress is not tracked for recovery activities
    return -1;
  }

  /**
   * Reports OLR as the specific type when the stored session request has object-level recovery
   * support, and FLR when it does not or when the details parse to null. The specific UUID is the
   * operation UUID, and progress comes from getProgress.
   */
  public ActivitySpecificInfoDto getSpecificInfo(@NN Activity activity) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery activityRecovery = getByActivityId(activity.getId());
      RecoveryDto recoveryDto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
      String specificType = recoveryDto != null ?
              recoveryDto.getSessionRequest().getOlrSupport() ? ActivityRecovery.SUPPORT_TYPE.OLR.name() : ActivityRecovery.SUPPORT_TYPE.FLR.name()
              : ActivityRecovery.SUPPORT_TYPE.FLR.name();

      return new ActivitySpecificInfoDto()
          .setSpecificType(specificType)
          .setSpecificUuid(activityRecovery.getOperationUuid())
          .setProcessedItem(activityRecovery.getProcessedItem())
          .setSpecificActivityRunType(activityRecovery.getType())
          .setProgress(getProgress(activity));
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Filters by the associated activity's id through the "activity" alias. start, stop,
   * getSpecificInfo and cleanCrashedRunningActivity all look records up this way, and the latter
   * two handle a null result.
   */
  public ActivityRecovery getByActivityId(Long activityId) throws ActivityRecoveryServiceException {
    try {
      return gr.getSingleByAttribute(ActivityRecovery.class, Restriction.withAlias("activity"),
          "activity.id", activityId);
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }

  /**
   * Tidies up after an unclean shutdown. An activity with no recovery record is deleted outright.
   * A RUNNING activity whose operation the item recovery service no longer reports as started is
   * marked FAILED with a localized explanation and the current time. Every other activity is left
   * as it is.
   */
  public void cleanCrashedRunningActivity(Activity activity) throws ActivityRecoveryServiceException {
    try {
      ActivityRecovery ar = getByActivityId(activity.getId());
      if (ar == null) { // sanity check
        gr.remove(activity);
      } else if (activity.getStatus() == Activity.STATUS.RUNNING &&
          !itemRecoveryService.isStartedOperation(ar.getSessionUuid(), ar.getOperationUuid())) {
        activityService.update(activity.getId(), Activity.STATUS.FAILED,
            Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
      }
    } catch (Throwable t) {
      throw new ActivityRecoveryServiceException(t);
    }
  }
}
