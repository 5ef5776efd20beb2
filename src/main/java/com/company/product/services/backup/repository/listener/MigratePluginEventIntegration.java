/*
 * Spring service that builds plugin notification events for backup migration failures. createEvent
 * maps the incoming event id to a migration event id, then, as the request's account and inside
 * gr.readInNew, builds the matching BackupMigrationError event from the MigrateEventParameters and
 * hints. The event is wrapped in a PluginEventHolderImpl with ERROR severity that keeps both the
 * incoming and the mapped id. A null holder is logged as an invalid event and returned.
 * getRepository resolves the source or target repository according to the RoleHint among the
 * hints.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError12;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError13;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError14;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError15;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError16;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError17;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError18;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;

import org.springframework.stereotype.Service;

@Service
public class MigratePluginEventIntegration extends AbstractPluginEventIntegration {

    @Override
    public PluginEventHolder createEvent(CreateEventRequest request) {
        // One-element array so the lambda can hand the created holder back out.
        PluginEventHolder[] holder = new PluginEventHolder[] {null};

        // The mapping is done before entering the account context; the incoming id is still passed
        // along for the holder.
        NotificationService.ID id = convertEventId(request.getId());

        // The cast requires MigrateEventParameters; any other EventParameters type fails with
        // ClassCastException.
        runAsService.runAsNoException(
                () -> gr.readInNew(() -> holder[0] =
                        createEventWithParams(request.getId(), id, request.getHints(),
                                request.getException(),
                                (MigrateEventParameters) request.getEventParameters(),
                                request.getPluginEventListener())),
                request.getAccountInfo());

        // Null when the savepoint is missing or the lambda did not complete; the request is logged
        // and null is returned.
        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created",
                    request.toString());
        }

        return holder[0];
    }

    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        // Maps incoming ids to migration ids. For example, error12 and error13 both become bm017,
        // and any id not listed, such as error14, falls through to bm012.
        switch (id) {
            case error6:
                return NotificationService.ID.bm015;
            case error7:
                return NotificationService.ID.bm016;
            case error12:
            case error13:
                return NotificationService.ID.bm017;
            case error16:
                return NotificationService.ID.bm013;
            case error18:
                return NotificationService.ID.bm014;
            case error135:
                return NotificationService.ID.bm018;
        }
        return NotificationService.ID.bm012;
    }

    /**
     * callback function for create event with parameters
     *
     * @param originalId original ID of the job's event
     * @param eventId target ID of the plugin's event
     * @param hints hint objects
     * @param exception exception object
     * @param eventParameters event parameters
     * @param eventListener plugin event listener
     * @return plugin event holder
     */
    private PluginEventHolder createEventWithParams(NotificationService.ID originalId,
            NotificationService.ID eventId, Hint[] hints, @N Exception exception,
            MigrateEventParameters eventParameters, PluginEventListener eventListener) {
        // Without a savepoint the source repository cannot be found, so no event is built.
        if (eventParameters.getSavepoint() == null) {
            return null;
        }

        // Every migration event is created with ERROR severity.
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;

        // The backup object is reattached to the current session, and br is the repository the
        // savepoint actually lives in.
        BackupObject bo = gr.reattach(eventParameters.getBackupObject());
        BackupRepository br = gr.get(BackupRepository.class,
                eventParameters.getSavepoint().getActualRepositoryId());

        AbstractEvent event;
        // The mapped id picks the event class; ids outside empty and bm012 to bm018 throw
        // FeatureNotSupportedException.
        switch (eventId) {
            case empty:
                event = new EventEmpty();
                break;
            case bm012:
                // Carries the exception message when one was given, otherwise null.
                event = new BackupMigrationError12(br, bo,
                        exception != null ? exception.getMessage() : null);
                break;
            case bm013:
                event = new BackupMigrationError13(br, bo,
                        getTransporter(eventParameters, hints));
                break;
            case bm014:
                event = new BackupMigrationError14(br, bo);
                break;
            case bm015:
                // bm015 and bm016 need both a transporter and a repository derived from the hints,
                // so either helper's exception propagates out of createEvent.
                event = new BackupMigrationError15(br, bo, getTransporter(eventParameters, hints),
                        getRepository(eventParameters, hints));
                break;
            case bm016:
                event = new BackupMigrationError16(br, bo, getTransporter(eventParameters, hints),
                    getRepository(eventParameters, hints));
                break;
            case bm017:
                event = new BackupMigrationError17(br, bo,
                        getTransporter(eventParameters, hints));
                break;
            case bm018:
                event = new BackupMigrationError18(br, bo, getRepository(eventParameters, hints));
                break;

            default:
                throw new FeatureNotSupportedException("unknown event ID " + eventId);
        }

        return new PluginEventHolderImpl(originalId, eventId, severity, event, eventListener);
    }

    /**
     * Takes the first hint whose class is exactly RoleHint, so subclasses are skipped, and throws
     * when none is found. SOURCE gives the savepoint's actual repository, the same one as br in
     * createEventWithParams. TARGET looks up the target storage vid through InventoryUtils, casts
     * the result to BackupRepository and reattaches it. Other roles throw.
     */
    private BackupRepository getRepository(MigrateEventParameters params, Hint[] hints) {
        Hint hint = null;
        for (final Hint h: hints) {
            if (h.getClass().equals(RoleHint.class)) {
                hint = h;
                break;
            }
        }
        if (hint == null) {
            throw new FeatureNotSupportedException("transporter role hint is absent");
        }

        NotificationService.JOB_ROLE role = ((RoleHint)hint).getRole();

        BackupRepository br;
        switch (role) {
            case SOURCE:
                br = gr.get(BackupRepository.class,
                        params.getSavepoint().getActualRepositoryId());
                break;
            case TARGET:
                // The cast fails if the vid resolves to an object that is not a BackupRepository.
                br = gr.reattach(
                        (BackupRepository)InventoryUtils.get(gr,
                                params.getTargetStorageVid()));
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction "
                        + role);
        }

        return br;
    }

}
