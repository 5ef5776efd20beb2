/*
 * Central service for activity records. It creates, updates, lists, counts, stops and removes
 * Activity rows, and it hands all type-specific work to the ActivityServiceIntegration found for
 * each activity's type. Rows are read and written through GenericResolver, ActivityDao and
 * ActivityDataMiningDao, and the integration is looked up from IntegrationLocatorService on every
 * call. Most public methods wrap any Throwable in ActivityServiceException, so callers handle one
 * checked exception type.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityDao activityDao;

    @Autowired
    private ActivityDataMiningDao activityDataMiningDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Runs in its own new transaction, so the activity is committed apart from the caller's work.
     * Any Throwable rolls that transaction back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Long createNew(String name, Activity.TYPE type, Activity.STATUS status, DateTime created, final ActivitySpecific activitySpecific, Activity.INITIATOR initiator, @N Long userId) throws ActivityServiceException, AuthenticationServiceException {

        User authenticatedUser = null;
        // Only USER-initiated activities need a user. An explicit userId takes priority, otherwise
        // the logged-in user is used. If neither resolves, AuthenticationServiceException is
        // thrown unwrapped before anything is saved.
        if (initiator == Activity.INITIATOR.USER) {
            if (userId == null) {
                authenticatedUser = authenticationService.getLoggedUser();
            } else {
                authenticatedUser = authenticationInfoService.getUserById(userId);
            }

            if (authenticatedUser == null) {
                throw new AuthenticationServiceException(Lang.get("services.auth.security.user.not.auth"));
            }
        }

        try {
            // For USER, the id comes from the resolved user, which cannot be null at this point.
            // Other initiators store no user id.
            Long id = (initiator == Activity.INITIATOR.USER) ?
                    (authenticatedUser != null ? authenticatedUser.getId() : userId)
                    : null;

            // The name is cut with an ellipsis at 1024 characters, and lastRunDateTime starts out
            // equal to created.
            Activity activity = new Activity()
                    .setName(RenderingUtils.ellipsis(name, 1024))
                    .setType(type)
                    .setStatus(status)
                    .setCreated(created)
                    .setLastRunDateTime(created)
                    .setInitiator(initiator)
                    .setUserId(id);

            // The saved instance is the one used from here on, so its id is what the integration
            // receives and what this method returns.
            activity = gr.save(activity);

            ActivityServiceIntegration activityServiceIntegration;
            // The integration is picked by the activity's type. If it fails in createNew, the
            // whole transaction rolls back and the saved row goes with it.
            activityServiceIntegration = integrationLocatorService
                    .getIntegrations(ActivityServiceIntegration.class)
                    .get(activity.getType());

            activityServiceIntegration.createNew(activity, activitySpecific);

            return activity.getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Replaces status, description and last-run time together; the description is cut at 1024
     * characters, like names.
     */
    public void update(Long activityId, Activity.STATUS status, @N String statusDesc, DateTime lastRunDateTime) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);

            activity.setStatus(status);
            activity.setStatusDesc(RenderingUtils.ellipsis(statusDesc, 1024));
            activity.setLastRunDateTime(lastRunDateTime);

            gr.save(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops at the first id that throws; the ids after it are not tried.
     */
    public void remove(List<Long> idList) throws ActivityServiceException {
        try {
            for (Long id : idList) {
                removeActivity(id);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Missing ids and activities with status RUNNING are skipped silently. The actual deletion is
     * done by the type's integration.
     */
    private void removeActivity(Long id) throws ActivityServiceException {
        Activity activity = gr.get(Activity.class, id);
        if (activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
            integrationLocatorService.getIntegrations(ActivityServiceIntegration.class)
                    .get(activity.getType())
                    .remove(id);
        }
    }

    /**
     * noRollbackFor Throwable commits the removals that already succeeded even if a later one
     * throws.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void removeOlderThan(DateTime killAllBefore) throws ActivityServiceException {
        try {
            // ActivityDao passes each selected item to this callback, which casts it and delegates
            // deletion to the integration for its type.
            activityDao.removeOlderThan(killAllBefore, item -> {
                Activity activity = (Activity) item;
                integrationLocatorService.getIntegrations(ActivityServiceIntegration.class)
                        .get(activity.getType())
                        .remove(activity.getId());
            });

        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public ListActivitiesResponse getActivities(int start, int pageSize, @N String searchText) throws ActivityServiceException {
        try {
            return activityDataMiningDao.listActivities(start, pageSize, searchText);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningActivities(int start, int pageSize) throws ActivityServiceException {
        try {
            return activityDataMiningDao.getRunningActivities(start, pageSize);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    /**
     * Progress comes entirely from the integration registered for the activity's type.
     */
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return integrationLocatorService
                    .getIntegrations(ActivityServiceIntegration.class)
                    .get(activity.getType())
                    .getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * The type-specific DTO also comes only from that type's integration.
     */
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return integrationLocatorService
                    .getIntegrations(ActivityServiceIntegration.class)
                    .get(activity.getType())
                    .getActivitySpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void cleanCrashedRunningActivities() throws ActivityServiceException {
        try {
            // Takes every activity whose status is in RUNNING_STATUS, not only RUNNING, and lets
            // each type's integration clean it up.
            List<Activity> activities = gr
                    .getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING_STATUS);

            for (Activity activity : activities) {
                try {
                    integrationLocatorService
                            .getIntegrations(ActivityServiceIntegration.class)
                            .get(activity.getType())
                            .cleanCrashedRunningActivity(activity);
                } catch (Throwable t) {
                    // a failure on one activity is ignored so the others are still cleaned
                }
            }
        } catch (Throwable t) {
            // Only a failure in loading the list reaches here, because failures for single
            // activities are caught inside the loop.
            throw new ActivityServiceException(t);
        }
    }

    /**
     * SYSTEM maps to AUTOMATIC, while SCHEDULE and USER keep their names. Null maps to null, and
     * any other value throws FeatureNotSupportedException.
     */
    public Activity.INITIATOR convertFrom(AbstractRequest.INITIATOR initiator) throws FeatureNotSupportedException {
        if (initiator == null) return null;
        switch (initiator) {
            case SYSTEM:
                return Activity.INITIATOR.AUTOMATIC;
            case SCHEDULE:
                return Activity.INITIATOR.SCHEDULE;
            case USER:
                return Activity.INITIATOR.USER;
            default:
                throw new FeatureNotSupportedException("activity initiator not not supported: " + initiator.toString());
        }
    }

    /**
     * Returns null both for a null id and for an id that resolves to no user.
     */
    public String getInitiatorNameByUserId(@N Long userId) throws ActivityServiceException {
        try {
            String name = null;

            if (userId != null) {
                User user = authenticationInfoService.getUserById(userId);
                name = user == null ? null : user.getFullName();
            }

            return name;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesFailed(DateTime viewedTime) throws ActivityServiceException {
        try {
            // Counts FAILED activities. When viewedTime is set, only those created between
            // viewedTime and now are counted; when it is null, all failures count.
            Filter errorFilter = Filter.create().withEqAndCriteria(CollectionUtils.lmap("status", Activity.STATUS.FAILED));
            if (viewedTime != null) {
                errorFilter.continueWithBetweenCriteria("created", viewedTime, new DateTime());
            }

            return gr.getInstanceCount(Activity.class, errorFilter);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesRunning() throws ActivityServiceException {
        try {
            // Counts activities whose status is any entry in RUNNING_STATUS.
            return gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING_STATUS);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void updateLastViewed() throws ActivityServiceException {
        try {
            // The current time is stored as epoch milliseconds in string form.
            settingsService.setValue("system.activities.last.viewed.time", String.valueOf(DateTime.now().getMillis()));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Removes every non-running activity except the given ids through each type's integration.
     */
    public void removeAll(Long... excludeIdList) throws ActivityServiceException {
        try {
            List<Activity> activities = gr
                    .getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.NOT_RUNNING_STATUS);

            // With no arguments the array is empty, the exclusion step is skipped and every
            // fetched activity is removed.
            List<Long> excludeIds = Arrays.asList(excludeIdList);
            if (excludeIds.size() != 0) {
                activities.removeIf(act -> excludeIds.contains(act.getId()));
            }

            for (Activity activity : activities) {
                // Besides the query's NOT_RUNNING_STATUS filter, this also skips null entries and
                // the status RUNNING.
                if (activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class)
                            .get(activity.getType())
                            .remove(activity.getId());
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public void sendStopSignalToAllActivities(ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            // Only activities with status exactly RUNNING are fetched. Each one receives stop with
            // the given reason and description through its type's integration.
            List<Activity> activities = gr
                    .getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING);

            for (Activity activity : activities) {
                if (activity != null && activity.getStatus() == Activity.STATUS.RUNNING) {
                    integrationLocatorService
                            .getIntegrations(ActivityServiceIntegration.class)
                            .get(activity.getType())
                            .stop(activity.getId(), reason, reasonDescription);
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningListActivities(Integer limit) throws ActivityServiceException {
        try {
            // Returns activities with status RUNNING, ordered by created descending and limited by
            // max(limit).
            return gr
                    .getMultipleByAttribute(Activity.class,
                            Restriction.desc("created").max(limit),
                            "status", Activity.STATUS.RUNNING);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
