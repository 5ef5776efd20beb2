/*
 * Evaluates a site recovery check-condition step and decides where the recovery run goes next. run
 * picks one of three probes from the condition type: a hypervisor VM lookup for existence, the
 * same lookup plus a per-VM running check, or a reachability test made either from the local host
 * or through a transporter. The boolean result selects either the if-true or the if-false pair of
 * follow-up action type and target action uuid. An info event records the outcome, and the action
 * type is then mapped onto one of the inherited handlers that continue, fail, finish or jump the
 * run.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryCheckConditionActionEvaluatedEvent;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryCheckConditionAction extends AbstractRunSiteRecoveryAction {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        // The details hold both the probe settings and both outcome branches, so everything below
        // reads from this one object.
        SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails = request.getSiteRecoveryActionWithDetails()
                .getSiteRecoveryCheckConditionActionDetails();
        SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE conditionType = siteRecoveryCheckConditionActionDetails.getConditionType();
        boolean checkResult;
        // An unknown condition type fails the step with FeatureNotSupportedException before any
        // event is raised.
        switch (conditionType) {
            case RESOURCE_EXISTS:
                checkResult = isResourceExists(siteRecoveryCheckConditionActionDetails);
                break;
            case RESOURCE_RUNNING:
                checkResult = isResourceRunning(siteRecoveryCheckConditionActionDetails);
                break;
            case IP_HOSTNAME_REACHABLE:
                checkResult = isIpHostNameReachable(siteRecoveryCheckConditionActionDetails);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported condition type: " + conditionType);
        }
        SiteRecoveryCheckConditionActionDetails.ACTION_TYPE actionType;
        String targetActionUuid;
        // Exactly one branch is used: a true result reads only the if-true pair and a false result
        // only the if-false pair.
        if (checkResult) {
            actionType = siteRecoveryCheckConditionActionDetails.getActionIfTrueType();
            targetActionUuid = siteRecoveryCheckConditionActionDetails.getActionIfTrueTargetActionUuid();
        } else {
            actionType = siteRecoveryCheckConditionActionDetails.getActionIfFalseType();
            targetActionUuid = siteRecoveryCheckConditionActionDetails.getActionIfFalseTargetActionUuid();
        }
        // When the chosen branch has no target uuid, the target is never looked up and the event
        // gets null for it.
        SiteRecoveryAction targetAction = null;
        if (targetActionUuid != null) {
            targetAction = siteRecoveryActionService.getByUuid(targetActionUuid);
        }
        // The event is raised before dispatch, so the outcome is recorded for every action type,
        // including STOP_AND_FAIL.
        BasicEvent event = new SiteRecoveryCheckConditionActionEvaluatedEvent(request.getJobRunContext().getJob(),
                checkResult, actionType, request.getSiteRecoveryActionWithDetails(), targetAction);
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event);
        switch (actionType) {
            case CONTINUE:
                return handleSucceededAction(request);
            case STOP_AND_FAIL:
                return handleFailedSiteRecovery(request);
            case END_SUCCESSFULLY:
                return handleFinishedSiteRecovery(request);
            case GO_TO_ANOTHER_ACTION:
                // The jump handler receives the raw uuid, not the action looked up above, which
                // only feeds the event.
                return handleJumpToSpecificAction(request, targetActionUuid);
            default:
                throw new FeatureNotSupportedException("Unsupported check condition action type " + actionType);
        }
    }

    /**
     * True as soon as the lookup returns at least one VM; it does not check the VM's state.
     */
    private boolean isResourceExists(final SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) throws HypervisorDiscoveryServiceException {
        List<VirtualMachine> virtualMachines = getVmResources(siteRecoveryCheckConditionActionDetails);
        return !virtualMachines.isEmpty();
    }

    /**
     * Builds a hypervisor query from the stored resource type, identification method, option and
     * search string, converting each enum to its request counterpart through
     * DtoHelperService.convertTo. Both condition checks share it, so they see the same VM set.
     */
    private List<VirtualMachine> getVmResources(final SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) throws HypervisorDiscoveryServiceException {
        SiteRecoveryCheckConditionActionDetails.RESOURCE_TYPE resourceType = siteRecoveryCheckConditionActionDetails.getResourceType();
        SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD identificationMethod = siteRecoveryCheckConditionActionDetails.getIdentificationMethod();
        SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS identificationMethodOptions = siteRecoveryCheckConditionActionDetails.getIdentificationMethodOption();
        String searchString = siteRecoveryCheckConditionActionDetails.getSearchString();
        GetVirtualMachinesRequest request = new GetVirtualMachinesRequest()
                .setHvType(convertToHvType(resourceType))
                .setIdentificationMethod(DtoHelperService.convertTo(GetVirtualMachinesRequest.IDENTIFICATION_METHOD.class, identificationMethod))
                .setIdentificationMethodOptions(DtoHelperService.convertTo(GetVirtualMachinesRequest.IDENTIFICATION_METHOD_OPTIONS.class, identificationMethodOptions))
                .setSearchString(searchString);
        return hypervisorDiscoveryService.getVirtualMachines(request);
    }

    /**
     * Maps a resource type to the hypervisor type sent in the query; e.g. EC2_INSTANCE becomes
     * HvType.AWS. Any other type fails the check with FeatureNotSupportedException.
     */
    private CommonConstants.HvType convertToHvType(final SiteRecoveryCheckConditionActionDetails.RESOURCE_TYPE resourceType) {
        switch (resourceType) {
            case VMWARE_VM:
                return CommonConstants.HvType.VMWARE;
            case HYPERV_VM:
                return CommonConstants.HvType.HYPERV;
            case EC2_INSTANCE:
                return CommonConstants.HvType.AWS;
            default:
                throw new FeatureNotSupportedException("Unsupported resource type: " + resourceType);
        }
    }

    /**
     * Queries the same VM set as the existence check, then asks the hypervisor about each VM in
     * turn. The loop stops at the first VM that is not running or whose query throws; a query
     * error is logged and counts as not running. For example, with three matches where the second
     * is stopped, the result is false and the third is never queried.
     */
    private boolean isResourceRunning(final SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) throws HypervisorDiscoveryServiceException {
        List<VirtualMachine> virtualMachines = getVmResources(siteRecoveryCheckConditionActionDetails);
        boolean allAreRunning = true;
        for (VirtualMachine vm : virtualMachines) {
            try {
                if (!hypervisorDiscoveryService.isRunning(vm)) {
                    allAreRunning = false;
                    break;
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
                allAreRunning = false;
                break;
            }
        }
        // An empty match list yields false even though the loop leaves allAreRunning true, so
        // "running" also implies "exists".
        return !virtualMachines.isEmpty() && allAreRunning;
    }

    private boolean isIpHostNameReachable(final SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) throws Exception {
        SiteRecoveryCheckConditionActionDetails.SOURCE_ENDPOINT sourceEndpoint = siteRecoveryCheckConditionActionDetails.getSourceEndpoint();
        String ipOrHostName = siteRecoveryCheckConditionActionDetails.getIpHostname();
        // The source endpoint decides where the reachability test starts from.
        switch (sourceEndpoint) {
            case DIRECTOR:
                // DIRECTOR pings the address directly from the host this code runs on.
                return NetUtils.ping(ipOrHostName);
            case TRANSPORTER:
                // TRANSPORTER sends a single host entry, with the address given as both of its
                // first two fields.
                List<HostInfo> hostsToCheck = new ArrayList<>(1);
                hostsToCheck.add(new HostInfo(ipOrHostName, ipOrHostName, null, true, null));

                // The transporter comes from the stored transporter id; if none is found, the step
                // fails rather than reporting unreachable.
                TransporterHost th = gr.get(TransporterHost.class, siteRecoveryCheckConditionActionDetails.getTransporterId());
                if (th == null) {
                    throw new FeatureNotSupportedException("Transporter host is null");
                }
                // The proxy transporter from the transporter's deployment info is passed along
                // with it in the availability request.
                TransporterHost proxyTrans = th.getProxyTransporterFromDeploymentInfo(gr);
                TransporterAvailableForJobsRequest avRequest = new TransporterAvailableForJobsRequest(th, proxyTrans, hostsToCheck);

                TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(avRequest);
                // Reachable only if the transporter itself is available and the first availability
                // entry, which belongs to the one host sent, says available.
                return transporterAvailableForResponse.isTransporterAvailable() && transporterAvailableForResponse.getAvailabilityInfo().values().iterator().next().isAvailable();
            default:
                // Any other endpoint value counts as reachable.
                return true;
        }
    }
}
