/*
 * Adapts the generic activity lifecycle interface to the setup-rtr-service activity kind by
 * passing each call to ActivitySetupRtrServiceService. Every delegated call is wrapped so that any
 * Throwable, checked or not, reaches callers as an ActivityServiceException. Two methods are
 * handled here instead: start does nothing, and remove deletes the specific record directly
 * through GenericResolver.
 */
package com.company.product.services.activity.core.integration.iofilter;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivitySetupRtrServiceServiceIntegration implements ActivityServiceIntegration {


  @Autowired
  private GenericResolver gr;

  @Autowired
  private ActivitySetupRtrServiceService activitySetupRtrServiceService;

  @Override
  public void start(Long activityId) throws ActivityServiceException {
  }

  @Override
  public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
    try {
      // The reason arguments are ignored; the service either stops the live operation's progress
      // listener or marks the activity STOPPED.
      activitySetupRtrServiceService.stop(activityId);

    } catch (Throwable e) {
      throw new ActivityServiceException(e);
    }
  }

  @Override
  public void remove(Long activityId) throws ActivityServiceException {

    // Deletes the specific record whose activity id matches. Unlike the other methods, nothing is
    // wrapped here, so unchecked failures propagate unchanged.
    gr.removeByAttribute(ActivitySetupRtrService.class, null, new Object[] {"activity.id", activityId});
  }

  @Override
  public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {


    try {
      // The cast requires an ActivitySetupRtrService; any other ActivitySpecific throws
      // ClassCastException, which is then wrapped. The returned id is that of the saved specific
      // record.
      return activitySetupRtrServiceService.createNew(activity, (ActivitySetupRtrService) specificActivity);
    } catch (Throwable e) {
      throw new ActivityServiceException(e);
    }

  }


  @Override
  public int getProgress(Activity activity) throws ActivityServiceException {
    try {
      // Yields -1 when the operation is no longer held by OperationService.
      return activitySetupRtrServiceService.getProgress(activity);
    } catch (Throwable e) {
      throw new ActivityServiceException(e);
    }
  }

  @Override
  public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
    try {

      return activitySetupRtrServiceService.getSpecificInfo(activity);

    } catch (Throwable e) {
      throw new ActivityServiceException(e);
    }

  }

  @Override
  public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
    try {
      activitySetupRtrServiceService.cleanCrashedRunningActivity(activity);
    } catch (Throwable e) {
      throw new ActivityServiceException(e);
    }
  }
}
