/*
 * Ties bare-metal recovery jobs to generic activity records. Event listeners create an Activity
 * plus an ActivityBmr row when a recovery, ISO fetch or bootable-media job starts, and set the
 * Activity status when the job ends. Later calls find the ActivityBmr by activity id to stop the
 * job, report progress, build specific-info DTOs, restart bootable-media creation or clean up
 * after a crash. Recovery jobs are tracked through ephemeral data stored under "BMR" and the
 * session uuid, while ISO and bootable-media jobs are tracked through OperationService by
 * operation uuid. Most methods wrap any Throwable in a service exception.
 */
package com.company.product.services.activity.core.integration.bmr.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.DiskMappingInfoDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.hypervisors.physical.bmr.core.events.BmrCompletedEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartedEvent;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryStatus;
import com.company.product.hypervisors.physical.bmr.core.services.BareMetalRecoveryService;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityBmrService {

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private ActivityService activityService;
	@Autowired
	private BareMetalRecoveryService bareMetalRecoveryService;
	@Autowired
	private EphemeralDataService ephemeralDataService;
	@Autowired
	protected OperationService operationService;
	
	/**
	 * One shared Gson writes request DTOs into ActivityBmr details and, in start, reads them back,
	 * so both sides must use the same DTO shape.
	 */
	private static final Gson gson = SerializationUtils.getSharedGsonInstance();
	
	@PostConstruct
	private void init(){
		alerter.addListenersForInstance(this);
	}

	/**
	 * Finds the single ActivityBmr whose linked Activity has this id. stop and
	 * cleanCrashedRunningActivity handle a null result. getProgress, getSpecificInfo,
	 * updateActivityBmrOperationUuid and start call methods on it directly.
	 */
	public ActivityBmr getByActivityId(Long activityId) throws ActivityBmrServiceException{
		try {
			// Join the "activity" alias so the lookup can filter on the related Activity id
			return gr.getSingleByAttribute(ActivityBmr.class, Restriction.withAlias("activity"), "activity.id", activityId);
		} catch(Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Stopping depends on the type: RECOVERY stops the session by its uuid, and ISO or
	 * bootable-media jobs stop the progress listener of their operation. If no ActivityBmr or no
	 * operation is found, nothing happens.
	 */
	public void stop(Long activityId) throws ActivityBmrServiceException{
		try {
			ActivityBmr activityBmr = getByActivityId(activityId);
			if(activityBmr != null){
				if(activityBmr.getType() == ActivityBmr.TYPE.RECOVERY){
					bareMetalRecoveryService.stop(activityBmr.getSessionUuid());
				} else if(activityBmr.getType() == ActivityBmr.TYPE.BMR_GET_ISO || activityBmr.getType() == ActivityBmr.TYPE.BMR_CREATE_BOOTABLE_MEDIA){
					Operation operation = operationService.get(activityBmr.getOperationUuid());
					if(operation != null){
						operation.getProgressListener().stop();
					}
				}
			}
		} catch(Throwable t){
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Starts at -1, which is returned for any type other than RECOVERY and BMR_GET_ISO (for
	 * example BMR_CREATE_BOOTABLE_MEDIA) or when the ISO operation is no longer found.
	 */
	public int getProgress(Activity activity) throws ActivityBmrServiceException{
		try {
			ActivityBmr activityBmr = getByActivityId(activity.getId());
			int progress = -1;
			if(activityBmr.getType() == ActivityBmr.TYPE.RECOVERY){
				// Recovery progress is read from the ephemeral RecoveryInfo for the session, via
				// RecoveryStatus, rather than from an operation.
				RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", activityBmr.getSessionUuid());
				RecoveryStatus recoveryStatus = new RecoveryStatus(recoveryInfo);
				progress = recoveryStatus.getProgress();
			} else if(activityBmr.getType() == ActivityBmr.TYPE.BMR_GET_ISO){
				Operation operation = operationService.get(activityBmr.getOperationUuid());
				if(operation != null)
					progress = operation.getProgressListener().getCurrentProgress();
			}
			return progress;
		} catch(Throwable t){
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * The specific uuid is the operation uuid, not the session uuid, and the progress comes from
	 * getProgress, which looks up the ActivityBmr a second time.
	 */
	public ActivitySpecificInfoDto getSpecificInfo(
			@NN Activity activity) throws ActivityBmrServiceException {
		try {
			ActivityBmr activityBmr = getByActivityId(activity.getId());
			String type = activityBmr.getType().name();
			return new ActivitySpecificInfoDto()
					.setSpecificType(type)
					.setSpecificUuid(activityBmr.getOperationUuid())
					.setSpecificActivityRunType(activityBmr.getType())
					.setProgress(getProgress(activity));
		} catch(Throwable t){
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Cleans up after an unclean stop. An Activity with no ActivityBmr is removed outright. One
	 * still RUNNING or PREPARATION is marked FAILED unless its session is running. For example, a
	 * BMR_GET_ISO activity in PREPARATION with no "BMR" entry under its session uuid is marked
	 * FAILED.
	 */
	public void cleanCrashedRunningActivity(Activity activity) throws ActivityBmrServiceException {
		try {
			ActivityBmr activityBmr = getByActivityId(activity.getId());
			// Remove unbounded activity
			if(activityBmr == null){
				gr.remove(activity);
			} else {
				if(activity.getStatus() == Activity.STATUS.RUNNING || activity.getStatus() == Activity.STATUS.PREPARATION){
					if(!isRunningSession(activityBmr.getSessionUuid())) {
						activityService.update(activity.getId(), Activity.STATUS.FAILED,
								Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
					}
				}
			}
		} catch(Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}
	
	/**
	 * Counts a session as running only if a RecoveryInfo exists for it and its state is RUNNING. A
	 * missing entry counts as not running.
	 */
	public boolean isRunningSession(String sessionUuid){
		RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", sessionUuid);
		if(recoveryInfo == null){
			return false;
		}
		else {
			return (recoveryInfo.getState() == RecoveryInfo.STATE.RUNNING);
		}
	}
	
	/**
	 * Builds the recovery's name and JSON details from the ephemeral RecoveryInfo. If that entry
	 * is missing, the activity is still created, with an empty name and empty details.
	 */
	@EventListener 	
	private void onBmrStartedEvent(BmrStartedEvent event) throws ActivityBmrServiceException {
		try {
			RecoveryInfoDto recoveryInfoDto = null;
			RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", event.getSessionUuid());
			String activityName = "";
			if(recoveryInfo != null){
				recoveryInfoDto = new RecoveryInfoDto();
				List<DiskMappingInfoDto> diskMappingInfoDtos = new ArrayList<DiskMappingInfoDto>();
				// Each source-to-target entry of the disk map becomes one DiskMappingInfoDto. A
				// null or empty map gives an empty list rather than a null one.
				if(recoveryInfo.getDisksMapping() != null && recoveryInfo.getDisksMapping().size() > 0){
					for(Map.Entry<String, String> diskMap : recoveryInfo.getDisksMapping().entrySet()){
						DiskMappingInfoDto diskMappingInfoDto = new DiskMappingInfoDto()
						.setSourceDisk(diskMap.getKey())
						.setTargetDisk(diskMap.getValue());
						diskMappingInfoDtos.add(diskMappingInfoDto);
					}
				}
				recoveryInfoDto.setSessionUuid(recoveryInfo.getSessionUuid()).setSavepointVid(recoveryInfo.getSavepointVid())
							   .setBackupObjectVid(recoveryInfo.getBackupObjectVid())
							   .setHost(recoveryInfo.getTransporterHostInfo().getHost())
							   .setDiskMappingInfoDtos(diskMappingInfoDtos);
				activityName = Lang.get("activity.bmr.name", recoveryInfo.getBackupObjectName(), recoveryInfo.getTransporterHostInfo().getHost());
			}
			String details = recoveryInfoDto != null ? gson.toJson(recoveryInfoDto) : "";
			// Recovery activities are created directly as RUNNING. The session and operation uuids
			// come from the event even when no RecoveryInfo was found.
			processBmrStarted(ActivityBmr.TYPE.RECOVERY, event.getOperationUuid(), event.getSessionUuid(), activityName, details);
		} catch(Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}
	
	/**
	 * Finds the row by operation uuid rather than activity id. The event status is converted to
	 * Activity.STATUS, and the event's description becomes the status text.
	 */
	@EventListener 	
	private void onBmrCompletedEvent(BmrCompletedEvent event) throws ActivityBmrServiceException {
		try {
			ActivityBmr activityBmr = gr.getSingleByAttribute(ActivityBmr.class, null, "operationUuid", event.getOperationUuid());
			activityService.update(activityBmr.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), 
					event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
		}  catch(Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Builds an unsaved ActivityBmr and hands it to activityService.createNew with the new
	 * Activity's name, type BMR, status RUNNING and initiator USER. The returned id is not used
	 * here.
	 */
	public void processBmrStarted(ActivityBmr.TYPE type, String operationUuid, String sessionUuid, String activityName, String details)
			throws ActivityBmrServiceException {
		try {
			ActivityBmr activityBmr = new ActivityBmr().setSessionUuid(sessionUuid)
					.setOperationUuid(operationUuid)
					.setType(type)
					.setDetails(details);

			Activity.INITIATOR initiator = Activity.INITIATOR.USER;
			activityService.createNew(activityName, Activity.TYPE.BMR, Activity.STATUS.RUNNING,
					DatetimeUtils.getCurrentDatetime(), activityBmr, initiator, null);
		} catch(Throwable t){
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Links the ActivityBmr to its Activity before saving, so getByActivityId's "activity.id"
	 * lookup can find it later. Returns the saved row's id.
	 */
	public Long createNew(Activity activity, ActivityBmr activityBmr) throws ActivityBmrServiceException {
		try {
			activityBmr.setActivity(activity);
			activityBmr = gr.save(activityBmr);
			return activityBmr.getId();
		} catch (Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}

	/**
	 * Runs outside any try block, so exceptions from the lookup or the save are not wrapped here.
	 */
	public Long updateActivityBmrOperationUuid(Long activityId, String operationUuid) throws ActivityBmrServiceException{
		ActivityBmr activityBmr = getByActivityId(activityId);
		activityBmr.setOperationUuid(operationUuid);
		activityBmr = gr.save(activityBmr);
		return activityBmr.getId();
	}
	
	/**
	 * Same as processBmrStarted, except that the caller chooses the status and the new activity id
	 * is returned. Failures are wrapped in ActivityRecoveryServiceException.
	 */
	public Long processCreateBootableMediaStarted(ActivityBmr.TYPE type,
			String activityName, Activity.STATUS status,
			String details, String sessionUuid, String operationUuid)
			throws ActivityRecoveryServiceException {
		try {
			ActivityBmr activityBmr = new ActivityBmr().setSessionUuid(sessionUuid)
					.setOperationUuid(operationUuid)
					.setType(type).setDetails(details);
			Activity.INITIATOR initiator = Activity.INITIATOR.USER;
			return activityService.createNew(activityName,
					Activity.TYPE.BMR, status, DatetimeUtils.getCurrentDatetime(),
					activityBmr, initiator, null);
		} catch(Throwable t){
			throw new ActivityRecoveryServiceException(t);
		}
	}
	
	/**
	 * An ISO fetch starts in PREPARATION and takes its session uuid from the request DTO. The
	 * whole request is stored as JSON details.
	 */
	@EventListener
	private void onBmrStartGetIsoEvent(BmrStartGetIsoEvent event) throws ActivityRecoveryServiceException {
		try {
			String activityName = Lang.get("activity.bmr.get.iso.name");
			String details = gson.toJson(event.getIsoRequestDto());
			Long activityId = processCreateBootableMediaStarted(ActivityBmr.TYPE.BMR_GET_ISO, activityName, Activity.STATUS.PREPARATION,
					details, event.getIsoRequestDto().getSessionUuid(), event.getOperationUuid());
			// Stores the new activity id on the event. The end handlers update activities through
			// event.getActivityId().
			event.setActivityId(activityId);
		} catch(Throwable t){
			throw new ActivityRecoveryServiceException(t);
		}
	}
	
	/**
	 * Picks a localized description for COMPLETED, FAILED or STOPPED. Any other status keeps the
	 * empty description, but the activity status is still updated.
	 */
	@EventListener
	private void onBmrEndGetIsoEvent(BmrEndGetIsoEvent event) throws ActivityRecoveryServiceException {
		try {
			String details = "";
			switch(event.getStatus()){
			case COMPLETED: {
				details = Lang.get("physical.bmr.end.get.iso.successful");
				break;
			}
			case FAILED: {
				details = Lang.get("physical.bmr.end.get.iso.failed", event.getHost(), event.getReason());				
				break;
			}
			case STOPPED: {
				details = Lang.get("physical.bmr.end.get.iso.stopped", event.getUser(), event.getReason());				
				break;
			}
			default: {
				break;
			}
			}
			activityService.update(event.getActivityId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), 
					details, DatetimeUtils.getCurrentDatetime());
		} catch(Throwable t) {
			throw new ActivityRecoveryServiceException(t);
		}
	}
	
	/**
	 * Bootable-media creation starts as RUNNING, with the session uuid taken from the event
	 * itself. Its JSON request is what start later reads back.
	 */
	@EventListener
	private void onBmrStartCreateBootableMediaEvent(BmrStartCreateBootableMediaEvent event) throws ActivityRecoveryServiceException {
		try {
			String activityName = Lang.get("activity.bmr.create.bootable.media.name");
			String details = gson.toJson(event.getCreateBootableMediaRequestDto());
			Long activityId = processCreateBootableMediaStarted(
					ActivityBmr.TYPE.BMR_CREATE_BOOTABLE_MEDIA, activityName,
					Activity.STATUS.RUNNING, details,
					event.getSessionUuid(), event.getOperationUuid());
			event.setActivityId(activityId);
		} catch(Throwable t){
			throw new ActivityRecoveryServiceException(t);
		}
	}
	
	/**
	 * Same flow as the ISO end handler, but each of the three messages includes the host.
	 */
	@EventListener
	private void onBmrEndCreateBootableMediaEvent(BmrEndCreateBootableMediaEvent event) throws ActivityRecoveryServiceException {
		try {
			String description = "";
			switch(event.getStatus()){
			case COMPLETED: {
				description = Lang.get("physical.bmr.end.create.bootable.media.successful", event.getHost());
				break;
			}
			case FAILED: {
				description = Lang.get("physical.bmr.end.create.bootable.media.failed", event.getHost(), event.getReason());				
				break;
			}
			case STOPPED: {
				description = Lang.get("physical.bmr.end.create.bootable.media.stopped", event.getHost(), event.getReason());			
				break;
			}
			default: {
				break;
			}
			}
			
			activityService.update(event.getActivityId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), 
					description, DatetimeUtils.getCurrentDatetime());
		} catch(Throwable t) {
			throw new ActivityRecoveryServiceException(t);
		}
	}

	/**
	 * Looks up the row by session uuid and returns null if none matches. Source and target are
	 * always null, and specificType is the ActivityBmr type's enum name.
	 */
	public ActivityDetailDto getBySessionUuid(String sessionUuid) throws ActivityBmrServiceException {
		try {
			ActivityBmr activityBmr = gr.getSingleByAttribute(ActivityBmr.class, null, "sessionUuid", sessionUuid);
			ActivityDetailDto activityDto = null;
			
			if(activityBmr != null){
				activityDto = new ActivityDetailDto();
				activityDto.setId(activityBmr.getActivity().getId())
						   .setName(activityBmr.getActivity().getName())
						   .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activityBmr.getActivity().getType()))
						   .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activityBmr.getActivity().getStatus()))
						   .setStatusDesc(activityBmr.getActivity().getStatusDesc())
						   .setSource(null)
						   .setTarget(null)
						   .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activityBmr.getActivity().getInitiator()))
						   .setInitiatorName(activityService.getInitiatorNameByUserId(activityBmr.getActivity().getUserId()))
						   .setCreated(activityBmr.getActivity().getCreated())
						   .setLastRunDateTime(activityBmr.getActivity().getLastRunDateTime())
						   .setSpecificType(activityBmr.getType().name());
			}
			
			return activityDto;
		} catch(Throwable t) {
			throw new ActivityBmrServiceException(t);
		}
	}
	
	/**
	 * Only BMR_CREATE_BOOTABLE_MEDIA activities are acted on: their stored JSON details are turned
	 * back into the request and media creation is called again. Failures of that call are sent to
	 * the alerter instead of being thrown. Other types do nothing.
	 */
	public void start(Long activityId) throws ActivityBmrServiceException {
		ActivityBmr activityBmr = getByActivityId(activityId);
		if(activityBmr.getType() == ActivityBmr.TYPE.BMR_CREATE_BOOTABLE_MEDIA){
			CreateBootableMediaRequestDto createBootableMediaRequest = gson.fromJson(activityBmr.getDetails(), CreateBootableMediaRequestDto.class);
			try{
				bareMetalRecoveryService.createBootableMedia(createBootableMediaRequest, true);
			} catch(Exception e){
				alerter.error(e);
			}
		}
	}
	
}
