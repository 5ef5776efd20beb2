/*
 * Builds the activity-detail summary for an activity that sets up the real-time replication
 * service, and starts it. getCommonInfo loads the activity and its setup record, found by the
 * activity attribute. It parses the record's JSON details into IoFilterDeploymentInfoDto and
 * renders two totals: cluster IO-filter changes and VM storage-policy changes. start hands off to
 * the setup service; stop does nothing but still requires the transporter permission.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivitySetupRtrServiceFacadeIntegration implements ActivityFacadeIntegration {
	/**
	 * One Gson instance is shared by all calls and used only to parse the setup details.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().create();

	@Autowired
	GenericResolver gr;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private ActivitySetupRtrServiceService activitySetupRtrServiceService;

	@Override
	@Transactional(readOnly = true)
	public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
		try {
			Activity activity = gr.get(Activity.class, activityId);
			// A single setup record is expected per activity, matched on its activity attribute.
			ActivitySetupRtrService activityIofilter = gr.getSingleByAttribute(ActivitySetupRtrService.class, null,
					new Object[] { "activity", activity });

			IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto = gson.fromJson(activityIofilter.getDetails(),
					IoFilterDeploymentInfoDto.class);

			// The first argument is the number of clusters with IO filter install, upgrade or
			// delete; the second is the number of VMs with policy assign, upgrade or unassign. For
			// example, lists of sizes 2, 1, 0 and 4, 0, 1 give 3 and 5. Each list must be
			// non-null, or the call fails and is rethrown wrapped.
			String content = Lang.get("service.realtime.replication.setting.up.rtr.details.text",
					ioFilterDeploymentInfoDto.getClusterInstallIoFilter().size()
							+ ioFilterDeploymentInfoDto.getClusterUpgradedIoFilter().size()
							+ ioFilterDeploymentInfoDto.getClusterDeletedIoFilter().size(),
					ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy().size()
							+ ioFilterDeploymentInfoDto.getVirtualMachineUpgradeProductStoragePolicy().size()
							+ ioFilterDeploymentInfoDto.getVirtualMachineUnAssignProductStoragePolicy().size());
			// Target is the setup record's id, and specificType is the activity type's enum name
			// rather than a value from the activity service.
			return new ActivityDetailDto()
					.setId(activity.getId())
					.setName(activity.getName())
					.setContent(content)
					.setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
					.setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
					.setStatusDesc(activity.getStatusDesc())
					.setSource(null)
					.setTarget(activityIofilter.getId().toString())
					.setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
					.setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
					.setCreated(activity.getCreated())
					.setLastRunDateTime(activity.getLastRunDateTime())
					.setSpecificType(activity.getType().name());
		} catch (Throwable t) {
			// Any Throwable, including a JSON parse failure, is wrapped in
			// ActivityServiceException.
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId)
			throws ActivityServiceException {
		// This integration returns null instead of building a detailed DTO.
		return null;
	}

	@Override
	public void start(Long activityId) throws ActivityServiceException {
		try {
			// Only the setup service's own exception is wrapped; runtime exceptions from start
			// propagate unchanged.
			activitySetupRtrServiceService.start(activityId);
		} catch (ActivitySetupRtrServiceServiceException ex) {
			throw new ActivityServiceException(ex);
		}
	}

	/**
	 * The permission check still runs, so a caller without it is refused even though the body is
	 * empty.
	 */
	@Secured("PERMISSION_MANAGE_TRANSPORTERS")
	@Override
	public void stop(Long... idList) throws ActivityServiceException {
		// Intentionally does nothing.
	}

}
