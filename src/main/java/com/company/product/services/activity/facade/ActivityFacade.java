/*
 * Exposes the activity management API to remote callers. Each public method is guarded by a
 * permission, and some also by a license property. Status checks and lookups of the Activity
 * entity happen here. Type-specific work (details, sessions, start, stop, restart) goes to an
 * ActivityFacadeIntegration, chosen from the integration locator by the activity's type. Listing,
 * last-viewed tracking, removal and progress go to ActivityService. Failures raised inside each
 * public method's try block, including checks placed there, reach callers as
 * ActivityManagementException.
 */
package com.company.product.services.activity.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.ActivityManagement;
import com.company.product.api.services.activity.ActivityManagementException;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityListItemDto;
import com.company.product.api.services.activity.dto.GetActivitiesRequest;
import com.company.product.api.services.activity.dto.GetActivitiesResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ActivityManagement.class)
public class ActivityFacade implements ActivityManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    /**
     * Source of the ActivityFacadeIntegration map that is indexed by activity type. Every
     * type-specific call below fetches the map again instead of keeping it in a field.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Override
    @Secured("PERMISSION_VIEW_ACTIVITY")
    public GetActivitiesResponse getActivities(GetActivitiesRequest request) throws ActivityManagementException {
        try {
            // Start index, page size and search phrase are passed through unchanged. The service
            // returns one page of activities plus separate running and non-running totals, which
            // become totalCurrents and totalPasts.
            ListActivitiesResponse response = activityService.getActivities(request.getStartIndex(), request.getPageSize(), request.getSearchPhrase());
            return new GetActivitiesResponse()
                    .setTotalCurrents(response.getRunningCount())
                    .setTotalPasts(response.getNonRunningCount())
                    .setActivities(toDto(response.getActivities()));
        } catch (Throwable t) {
            // Any Throwable from the service or from DTO mapping is rethrown wrapped, so callers
            // only see ActivityManagementException.
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_VIEW_ACTIVITY")
    public void updateLastViewed() throws ActivityManagementException {
        try {
            activityService.updateLastViewed();
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_VIEW_ACTIVITY")
    public ActivityDetailDto getCommonInfo(Long id) throws ActivityManagementException {
        // This null check sits outside the try, so its failure propagates as thrown instead of
        // being wrapped by the catch below.
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        try {
            Activity activity = gr.get(Activity.class, id);

            // An id with no matching Activity stops here with the no-item message, before any
            // integration is looked up.
            ValidationUtils.assertNotNull(activity, "common.no.item");

            // The integration registered for this activity's type builds the whole detail DTO.
            // This method only adds progress to it.
            ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
            ActivityDetailDto activityDetailDto = integration.getCommonInfo(id);

            // Progress is filled in only when the status is in RUNNING_STATUS. For a null status
            // or any other status, the DTO keeps whatever progress the integration set.
            if (activity.getStatus() != null && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
                activityDetailDto.setProgress(activityService.getProgress(activity));
            }

            return activityDetailDto;
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_START_STOP_ACTIVITY")
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long id) throws ActivityManagementException {
        // Checked outside the try, like getCommonInfo, so a null id is not wrapped.
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        try {
            Activity activity = gr.get(Activity.class, id);

            ValidationUtils.assertNotNull(activity, "common.no.item");

            ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
            // T is inferred from the caller's assignment while the integration picks the concrete
            // subtype. Because of erasure, a mismatch surfaces as a ClassCastException at the call
            // site.
            return integration.createSessionAndGetDetailedInfo(id);

        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_START_STOP_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_START, value = true)
    public void start(Long id) throws ActivityManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        try {
            Activity activity = gr.get(Activity.class, id);

            ValidationUtils.assertNotNull(activity, "common.no.item");

            // A start is refused only when the status equals RUNNING exactly. The refusal is
            // thrown inside the try, so the catch wraps it in a second
            // ActivityManagementException.
            if (activity.getStatus() == Activity.STATUS.RUNNING) {
                throw new ActivityManagementException(Lang.get("activity.is.running"));
            }
            ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
            integration.start(id);
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_START_STOP_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_STOP, value = true)
    public void stop(Long[] idList) throws ActivityManagementException {
        // The array must pass assertNotEmpty before any activity is looked up.
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            // Ids are handled one at a time. A missing activity or a status outside RUNNING_STATUS
            // is skipped silently. The first failure aborts the loop, and activities stopped
            // earlier in the loop stay stopped.
            for (Long id : idList) {
                Activity activity = gr.get(Activity.class, id);

                if ((activity != null) && (activity.getStatus() != null) && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {

                    ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
                    integration.stop(id);
                }
            }
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_MANAGE_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_REMOVE, value = true)
    public void remove(@N Long[] idList) throws ActivityManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        try {
            // All ids go to ActivityService in one call, as a fixed-size list view of the array.
            activityService.remove(Arrays.asList(idList));
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_VIEW_ACTIVITY")
    public int countTotalRunning() throws ActivityManagementException {
        try {
            // Counts only activities whose status attribute equals RUNNING, not the whole
            // RUNNING_STATUS set.
            return gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING);
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_START_STOP_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_START, value = true)
    public void startAll(int clientTimeOffsetToUtc, Long... excludeIdList) throws ActivityManagementException {
        try {
            // Candidates are activities whose status matches NOT_RUNNING_STATUS. The removeIf
            // below requires the returned list to be modifiable.
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.NOT_RUNNING_STATUS);
            // A null array excludes nothing. A call such as startAll(offset) with no ids passes an
            // empty array, which also excludes nothing.
            if (excludeIdList != null) {
                List<Long> excludeIds = Arrays.asList(excludeIdList);
                activities.removeIf(act -> excludeIds.contains(act.getId()));
            }
            for (Activity values : activities) {
                ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(values.getType());
                // Uses restart with the client's UTC offset, not start. These activities therefore
                // bypass the RUNNING check that start(Long) applies.
                integration.restart(values.getId(), clientTimeOffsetToUtc);
            }
        } catch (
                Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_START_STOP_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_STOP, value = true)
    public void stopAll(Long[] excludeIdList) throws ActivityManagementException {
        try {
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING);
            // The ids are copied into an ArrayList before filtering. Example: excluding {5} when
            // running ids are 3, 5 and 7 stops only 3 and 7.
            List<Long> excludeIds = new ArrayList<>(Arrays.asList(excludeIdList));
            if (excludeIds.size() != 0) {
                activities.removeIf(act -> excludeIds.contains(act.getId()));
            }
            for (Activity activity : activities) {
                // Rechecks for exact RUNNING before each stop, and stops one id per integration
                // call.
                if ((activity != null) && (activity.getStatus() == Activity.STATUS.RUNNING)) {
                    ActivityFacadeIntegration integration = integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
                    integration.stop(activity.getId());
                }
            }
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_MANAGE_ACTIVITY")
    @Licensed(property = LicensingConstants.PROPERTY.ACTIVITY_CAN_REMOVE, value = true)
    public void removeAll(Long... excludeIdList) throws ActivityManagementException {
        try {
            // The exclusion array, which may be null or empty, goes to ActivityService unchanged;
            // that service decides how exclusions apply.
            activityService.removeAll(excludeIdList);
        } catch (Throwable t) {
            throw new ActivityManagementException(t);
        }
    }

    /**
     * Maps entities to list items in input order, calling ActivityService once per activity for
     * its type-specific fields. Type and status are converted to API enums, and the start date is
     * taken from the creation time. A null list yields an immutable empty list. A service
     * exception aborts the whole mapping.
     */
    private List<ActivityListItemDto> toDto(List<Activity> activities) throws ActivityServiceException {
        List<ActivityListItemDto> activityList;
        if (activities != null) {
            activityList = new ArrayList<>(activities.size());
            for (Activity activity : activities) {
                ActivitySpecificInfoDto activitySpecificInfoDto = activityService.getActivitySpecificInfo(activity);
                ActivityListItemDto dto = new ActivityListItemDto()
                        .setId(activity.getId())
                        .setName(activity.getName())
                        .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                        .setSpecificActivityRunType(activitySpecificInfoDto.getSpecificActivityRunType())
                        .setSpecificUuid(activitySpecificInfoDto.getSpecificUuid())
                        .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                        .setStartDate(activity.getCreated())
                        .setSpecificType(activitySpecificInfoDto.getSpecificType())
                        .setProgress(activitySpecificInfoDto.getProgress())
                        .setProcessedItem(activitySpecificInfoDto.getProcessedItem());

                activityList.add(dto);
            }
        } else {
            activityList = Collections.emptyList();
        }
        return activityList;
    }
}
