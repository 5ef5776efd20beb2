/*
 * Provides detail and control operations for BMR activities, as one ActivityFacadeIntegration
 * implementation. getCommonInfo loads the Activity and its ActivityBmr record. It decodes the
 * record's JSON details with a shared Gson instance according to the BMR type, turning them into
 * the content or target of an ActivityDetailDto. Start and stop delegate to ActivityBmrService.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.bmr.dto.DiskMappingInfoDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityBmrFacadeIntegration implements ActivityFacadeIntegration {

    /**
     * Gson instances are thread-safe, so one static serializer built from SerializationUtils'
     * settings serves all calls.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    @Autowired
    GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityBmrService activityBmrService;

    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            // The BMR record is matched on its "activity" attribute being the Activity just
            // loaded.
            ActivityBmr activityBmr = gr.getSingleByAttribute(ActivityBmr.class, null, "activity", activity);

            String content = null;
            String target = null;

            // Only RECOVERY and BMR_GET_ISO set a field. Any other type leaves both content and
            // target null.
            switch (activityBmr.getType()) {
                case RECOVERY:
                    // Gson returns null for null details, in which case content stays null.
                    RecoveryInfoDto recoveryInfoDto = gson.fromJson(activityBmr.getDetails(), RecoveryInfoDto.class);
                    if (recoveryInfoDto != null) {
                        List<DiskMappingInfoDto> diskMappingInfoDtos = recoveryInfoDto.getDiskMappingInfoDtos();
                        // Content reports how many disk mappings the recovery has. For example,
                        // three mappings give Lang.get(key, 3).
                        int totalDisks = diskMappingInfoDtos.size();

                        content = Lang.get("activity.recovery.disk.mount.object.content", totalDisks);
                    }
                    break;
                case BMR_GET_ISO:
                    GetIsoRequestDto getIsoRequestDto = gson.fromJson(activityBmr.getDetails(), GetIsoRequestDto.class);
                    // For ISO requests, the target is the request's caller address and the content
                    // stays null.
                    target = getIsoRequestDto.getCallerAddress();
                    break;
                default:
                    break;
            }

            // Source is always null here. specificType is the BMR type's enum name, whereas the
            // repository migration integration takes it from ActivityService.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(target)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(activityBmr.getType().name());
        } catch (Throwable t) {
            // Any Throwable, including JSON parse errors, leaves as ActivityServiceException.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    /**
     * Only ActivityBmrServiceException is wrapped, and other runtime exceptions propagate
     * unchanged.
     */
    @Override
    @Secured("PERMISSION_RUN_BMR")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityBmrService.start(activityId);
        } catch (ActivityBmrServiceException ex) {
            throw new ActivityServiceException(ex);
        }
    }

    @Override
    @Secured("PERMISSION_RUN_BMR")
    public void stop(Long... idList) throws ActivityServiceException {
        // Unlike start, this wraps every Throwable. Ids are stopped in order, and the first
        // failure ends the loop with earlier ids already stopped.
        try{
            for (Long id : idList) {
                activityBmrService.stop(id);
            }
        }catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
