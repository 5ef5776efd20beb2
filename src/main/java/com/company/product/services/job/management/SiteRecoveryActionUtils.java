/*
 * Helpers that name and classify site recovery actions for display and event reporting. Names come
 * from Lang message keys derived from the action type, with zero-based positions shown one-based.
 * The Dto-typed overloads convert their type through DtoHelperService.convertTo and delegate to
 * the model-typed versions. The classification methods group action types into failover and
 * failback families. These families decide which details object is read, which event activity is
 * reported and whether job priority applies.
 */
package com.company.product.services.job.management;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class SiteRecoveryActionUtils {

    /**
     * The key is a fixed prefix plus the lowercased constant name; for example, AWS_FAILOVER reads
     * "site.recovery.action.name.aws_failover". Renaming a constant therefore needs a matching
     * message key.
     */
    public static String getActionName(SiteRecoveryAction.TYPE type) {
        return Lang.get("site.recovery.action.name." + type.name().toLowerCase());
    }

    public static String getActionName(SiteRecoveryActionDto.TYPE type) {
        return getActionName(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type));
    }

    /**
     * position is zero-based, and the template receives position + 1, so position 0 is shown as 1.
     */
    public static String getActionNameWithPosition(SiteRecoveryAction.TYPE type, int position) {
        return Lang.get("site.recovery.action.name.with.position.template", position + 1, getActionName(type));
    }

    public static String getActionNameWithPosition(SiteRecoveryActionDto.TYPE type, int position) {
        return getActionNameWithPosition(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type), position);
    }

    public static String getActionNameWithPosition(SiteRecoveryAction siteRecoveryAction) {
        return getActionNameWithPosition(siteRecoveryAction.getType(), siteRecoveryAction.getPosition());
    }

    /**
     * Shifts both the action position and the object position to one-based, then formats them with
     * the action's name and the VM name. All three arguments must be non-null.
     */
    public static String getActionItemNameWithPosition(final SiteRecoveryAction siteRecoveryAction, final SourceObject actionObject, final VirtualMachine vm) {
        return Lang.get("site.recovery.action.item.name.with.position.template",
                siteRecoveryAction.getPosition() + 1,
                actionObject.getPosition() + 1,
                getActionName(siteRecoveryAction.getType()),
                vm.getName()
        );
    }

    /**
     * Unlike isFailoverAction, this set leaves out VMWARE_REAL_TIME_FAILOVER. Any type not listed
     * falls through the switch and leaves the result false.
     */
    public static boolean isFailoverOrFailbackAction(final SiteRecoveryAction.TYPE actionType) {
        boolean isFailoverOrFailbackAction = false;
        switch (actionType) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailoverOrFailbackAction = true;
        }

        return isFailoverOrFailbackAction;
    }

    /**
     * Counts VMWARE_REAL_TIME_FAILOVER as a failover alongside the three plain failover types.
     */
    public static boolean isFailoverAction(final SiteRecoveryAction action) {
        boolean isFailoverAction = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                isFailoverAction = true;
        }

        return isFailoverAction;
    }

    public static boolean isFailbackAction(final SiteRecoveryAction action) {
        boolean isFailbackAction = false;
        switch (action.getType()) {
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailbackAction = true;
        }

        return isFailbackAction;
    }

    /**
     * Reads the power-off flag from the details object that matches the action's family: failover
     * types read the failover details and failback types read the failback details. That details
     * object must be present for those types. Any other type returns false without reading either.
     */
    public static boolean isPowerOffSourceVm(final SiteRecoveryAction action) {
        boolean isPowerOffSourceVm = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                isPowerOffSourceVm = action.getSiteRecoveryFailoverActionDetails().isPowerSourceVmsOff();
                break;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isPowerOffSourceVm = action.getSiteRecoveryFailbackActionDetails().isPowerSourceVmsOff();
                break;
        }

        return isPowerOffSourceVm;
    }

    /**
     * Null failback details, as on a failover action, give false instead of throwing.
     */
    public static boolean isFailbackToOriginalLocation(final SiteRecoveryAction action) {

        if (action.getSiteRecoveryFailbackActionDetails() != null)
            return action.getSiteRecoveryFailbackActionDetails().getTargetLocationType() == SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION;
        else
            return false;
    }

    /**
     * Returns an empty string when the VM or its hypervisor type is missing. Otherwise it asks the
     * rendering service to describe the SITE_RECOVERY activity for that hypervisor and returns its
     * source-object text for the false argument.
     */
    public static String getVmTypeDescription(final VirtualMachine vm, final EventRenderingService eventRenderingService) {
        if (vm != null && vm.getHvType() != null) {
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
            return jobTypeDescriptor.getSourceObject(false);
        } else {
            return "";
        }
    }

    /**
     * Real-time failover reports its own activity, separate from FAILOVER. Types outside the seven
     * listed throw.
     */
    public static EventConstants.ACTIVITY getEventActivity(final SiteRecoveryAction action) throws FeatureNotSupportedException {

        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
            case VMWARE_REAL_TIME_FAILOVER:
                return EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * True when at least one action's converted type is a failover or failback action. An empty
     * list gives false, and VMWARE_REAL_TIME_FAILOVER actions alone do not count.
     */
    public static boolean hasActionSupportJobPriority(final List<SiteRecoveryActionInfoDto> actions) {
        return actions.stream().anyMatch(a -> isFailoverOrFailbackAction(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, a.getType())));
    }
}
