/*
 * Maps the notification event ID of a failed federated repository migration to two answers:
 * whether the failure lies with the target repository, and a localized reason text that names the
 * target storage. The two methods share no state and use separate ID lists, so error1 and error50
 * count as repository errors yet get the unknown reason, while error27, error12, error11 and
 * error113 get specific reasons without counting as repository errors.
 */
package com.company.product.services.util.federated;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Service;

@Service
public class FederatedErrorHandingService {

    /**
     * Check if error is caused by target repository or other reason
     *
     * @param eventId event ID
     * @return boolean result of check
     */
    public boolean isErrorRelatedToTargetRepository(NotificationService.ID eventId) {
        // Identity comparison works because the IDs are enum constants; a null eventId matches
        // none of them and gives false.
        return (eventId == NotificationService.ID.error1
                || eventId == NotificationService.ID.error99
                || eventId == NotificationService.ID.error100
                || eventId == NotificationService.ID.error5
                || eventId == NotificationService.ID.error50
                || eventId == NotificationService.ID.error85
                || eventId == NotificationService.ID.error6
                || eventId == NotificationService.ID.error135
                || eventId == NotificationService.ID.error7
                || eventId == NotificationService.ID.error98
                || eventId == NotificationService.ID.error8);
    }

    /**
     * Picks one message key from the event ID and formats it with the target storage name as the
     * only argument, e.g. error99 or error100 both give the repo.location.not.exist text for that
     * storage. A null pluginEventId makes the enum switch throw NullPointerException, and
     * targetStorage must be non-null because its name is always read.
     */
    public String getFederatedRepositoryReason(NotificationService.ID pluginEventId, String reason, BackupRepository targetStorage) {
        String reasonKey;
        switch (pluginEventId) {
            case error135:
            case error27:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.space";
                break;
            case error99:
            case error100:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.location.not.exist";
                break;
            case error5:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.credentials.incorrect";
                break;
            case error85:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.inconsistent";
                break;
            case error6:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.permission";
                break;
            case error98:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.used";
                break;
            case error12:
            case error11:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.connection.lost";
                break;
            case error7:
            case error113:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.cannot.reach";
                break;
            // Every ID not listed above, including error1 and error50, ends up here.
            default:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.unknown";
        }
        // The same single argument, the storage name, is passed whichever key was chosen.
        return Lang.get(reasonKey, new Object[]{targetStorage.getName()});
    }

}
