/*
 * Turns plugin error notifications into BMR events and records posted events. createEvent maps the
 * incoming generic id to a BMR id with convertEventId, then builds the matching event by running
 * createEventWithParams under the request's account info inside a new read transaction. post takes
 * each posted event that is not EventEmpty and stores it as the last event of the RecoveryInfo
 * held in ephemeral data under "BMR" and the session uuid. Both paths cast the event parameters to
 * BmrEventParameters, so requests must carry that type.
 */
package com.company.product.hypervisors.physical.bmr.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError10;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError11;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError12;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError13;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError14;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError15;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError16;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError17;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError3;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError4;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError7;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError9;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrEventParameters;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Plug-in event integration.
 */
@Service
public class BmrPluginEventIntegration extends AbstractPluginEventIntegration {


    /*
     * Imports
     */

    @Autowired
    private EphemeralDataService ephemeralDataService;


    /*
     * Overrides
     */

    @Override
    public void post(PostEventRequest request) {

        // The request's own alerter reports problems, so messages go to the caller's log context.
        Alerter alerter = request.getAlerter();

        //
        // Check event validity
        //

        if (request.getHolder() == null) {

            // A post without a holder is logged and dropped, leaving the recovery info unchanged.
            alerter.l7error("services.plugin.invalid.event.posted");
            return;
        }

        AbstractEvent event = (AbstractEvent) request.getHolder().getInstance();

        //
        //check if it is an empty event. if it is not, we update Last Event in RecoveryInfo
        //
        if (!EventEmpty.class.equals(event.getClass())) {
            // Expects a RecoveryInfo to be stored already for this session; the result is cast and
            // used without a null check.
            RecoveryInfo recoveryInfo = (RecoveryInfo) ephemeralDataService.get(
                    "BMR",
                    ((BmrEventParameters) request.getEventParameters()).getSessionUuid());
            // Each non-empty post overwrites the previous one, so only the most recent event is
            // kept.
            recoveryInfo.setLastEvent(event);
        }

    }


    @Override
    public PluginEventHolder createEvent(CreateEventRequest request) {

        //
        // Prepare return logic
        //

        PluginEventHolder[] holder = new PluginEventHolder[]{null};


        //
        // Create event
        //

        NotificationService.ID id = convertEventId(request.getId());

        // The one-element array lets the lambda hand its result back, since a lambda cannot assign
        // a local variable; if the lambda does not set it, holder[0] stays null.
        runAsService.runAsNoException(() ->

                        gr.readInNew(() ->

                                holder[0] = createEventWithParams(
                                        id,
                                        request.getHints(),
                                        request.getException(),
                                        (BmrEventParameters) request.getEventParameters(),
                                        request.getPluginEventListener()
                                )
                        ),

                request.getAccountInfo()
        );

        // A null result is logged with the request text and still returned, so callers must handle
        // a null holder.
        if (holder[0] == null) {

            request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
        }


        //
        // Return event
        //

        return holder[0];
    }


    /*
     * Overridables
     */


    /**
     * Convert ID.
     *
     * @param id to convert.
     * @return the converted ID.
     */
    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {

        // Maps generic error ids to BMR ids, for example error1 becomes bmr3 and error40 becomes
        // bmr8. A null id makes the switch throw NullPointerException.
        switch (id) {

            case error1:
                id = NotificationService.ID.bmr3;

                break;

            case error2:
                id = NotificationService.ID.bmr4;

                break;

            case error7:
                id = NotificationService.ID.bmr7;

                break;

            case error40:
                id = NotificationService.ID.bmr8;

                break;

            case error98:
                id = NotificationService.ID.bmr9;

                break;

            case error10:
                id = NotificationService.ID.bmr10;

                break;

            case error12:
                id = NotificationService.ID.bmr11;

                break;

            case error16:
                id = NotificationService.ID.bmr12;

                break;

            case error17:
                id = NotificationService.ID.bmr13;

                break;

            case error130:
                id = NotificationService.ID.bmr14;

                break;

            case error6:
                id = NotificationService.ID.bmr15;

                break;

            case error11:
                id = NotificationService.ID.bmr16;

                break;

            case error13:
                id = NotificationService.ID.bmr17;

                break;

            // bmr12 is also the result for error16, so by id alone the two cannot be told apart.
            default:
                // any other error is reported as a target storage deployment error
                id = NotificationService.ID.bmr12;
        }

        return id;
    }


    /*
     * Privates
     */

    /**
     * Create an event with parameters.
     *
     * @param id                of the event.
     * @param hints             of the event source.
     * @param exception         thrown.
     * @param eventParameters   event parameters.
     * @param eventListener plug-in event listener.
     * @return the requested event.
     */
    private PluginEventHolder createEventWithParams(NotificationService.ID id, Hint[] hints, @N Exception exception, BmrEventParameters eventParameters, PluginEventListener eventListener) {

        // Severity is ERROR for every event built here, the empty event included.
        AbstractEvent event = null;
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;


        //
        // Extract information from event parameters
        //

        String sourceItemVid = eventParameters.getSourceVid();
        // The target "vid" is taken from the target name, and it is passed on as a plain string
        // rather than resolved through getItem.
        String targetItemVid = eventParameters.getTargetName();

        String sourceStorageVid = eventParameters.getSourceStorageVid();




        // The job activity, hypervisor type and source item together produce the readable job
        // description that every error event receives.
        EventConstants.ACTIVITY activity = eventParameters.getJobActivity();

        //
        // Create human-readable job type
        //

        JobTypeDescriptor descriptor = eventRenderingService.describe(activity,  eventParameters.getHvType(), sourceItemVid);


        //
        // Create event according to the error code and with the related parameters
        //


        switch (id) {

            // Yields the empty event, which post ignores when it updates the recovery info.
            case empty:

                event = new EventEmpty();
                break;

            case bmr3:

                // The repository-based events (bmr3, 4, 7, 8, 9 and 15) resolve their repository
                // from the source item and source storage vids plus the hints.
                event = new BmrEventError3(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;
            case bmr4:

                event = new BmrEventError4(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;

            case bmr7:

                event = new BmrEventError7(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;

            case bmr8:

                event = new BmrEventError8(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;

            case bmr9:

                event = new BmrEventError9(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;

            case bmr10:

                // The transporter-based events take the transporter name from getTransporter, so
                // the role hint decides whether the source or the target transporter is named;
                // bmr10 and bmr16 also carry the target name.
                event = new BmrEventError10(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), targetItemVid, descriptor);
                break;

            case bmr11:

                event = new BmrEventError11(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;

            case bmr12:

                event = new BmrEventError12(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;

            case bmr13:

                // bmr13 carries only the source item and the job description.
                event = new BmrEventError13(getItem(sourceItemVid), descriptor);
                break;

            case bmr14:

                // bmr14 is the only event that names the target directly instead of the source
                // item.
                event = new BmrEventError14(targetItemVid, false, descriptor);
                break;

            case bmr15:

                event = new BmrEventError15(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints), descriptor);
                break;

            case bmr16:

                event = new BmrEventError16(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), targetItemVid, descriptor);
                break;

            case bmr17:

                event = new BmrEventError17(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;


            default:

                // An id with no case here throws FeatureNotSupportedException instead of giving a
                // null holder.
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }


        //
        // Return the new event
        //

        return event == null ? null : new PluginEventHolderImpl(id, severity, event, eventListener);
    }

    /**
     * Chooses the source or target transporter from the first RoleHint among the hints, falling
     * back to the target. For example, hints holding a source RoleHint give
     * params.getSourceTransporterInfo(). The hints array must not be null, because it is iterated.
     */
    private TransporterHostInfo getTransporter(BmrEventParameters params, Hint[] hints) {

        //
        // Extract the transporter info to use based on the hint role
        //

        Hint hint = null;

        for (Hint h : hints) {
            // The exact class is compared, so subclasses of RoleHint are not picked up.
            if (h.getClass().equals(RoleHint.class)) {
                hint = h;
                break;
            }
        }

        // With no role hint, the target transporter is used.
        if (hint == null) {
            hint = RoleHint.target();
        }

        NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
        TransporterHostInfo transporter;

        switch (role) {
            case SOURCE:
                transporter = params.getSourceTransporterInfo();
                break;

            case TARGET:
                transporter = params.getTargetTransporterInfo();
                break;

            default:
                // Roles other than SOURCE and TARGET throw, so no null transporter comes back from
                // a role that has no match.
                throw new FeatureNotSupportedException("unknown direction " + role);
        }

        return transporter;
    }

}
