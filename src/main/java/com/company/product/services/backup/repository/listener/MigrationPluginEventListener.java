/*
 * Event listener for one migration that holds the savepoint, backup object, target storage vid,
 * transporters, activity and target name fixed at construction. Whenever the base class asks for
 * event parameters, it builds a fresh MigrateEventParameters from these values, with hypervisor
 * type VMWARE and no job event restriction, so the integration passed in receives them with each
 * event request.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

public class MigrationPluginEventListener extends AbstractPluginEventListener {

    private final Savepoint savepoint;
    private final BackupObject backupObject;
    private final String targetStorageVid;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String targetName;

    public MigrationPluginEventListener(EventConstants.SOURCE defaultSource,
            EventConstants.ACTIVITY activity, PluginEventIntegration migratePluginEventIntegration,
            Alerter alerter, AccountInfo accountInfo, Savepoint savepoint,
            BackupObject backupObject, String targetStorageVid, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, String targetName) {
        // The default source, event integration, alerter and account go to the base class.
        super(defaultSource, migratePluginEventIntegration, alerter, accountInfo);
        this.activity = activity;
        this.savepoint = savepoint;
        this.backupObject = backupObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.targetName = targetName;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new object is built on each call; the eight-argument constructor leaves
        // jobEventRestriction null.
        return new MigrateEventParameters(CommonConstants.HvType.VMWARE, this.savepoint,
           backupObject, targetStorageVid, this.sourceTransporter, this.targetTransporter,
            this.activity, targetName);
    }
}
