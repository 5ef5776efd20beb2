/*
 * Parameters for opening a recovery session on a savepoint. Both constructors fill repository,
 * backupUuid and savepointUuid, and the longer one also fills source. sessionUuid,
 * proxyTransporterHostInfo and sourceType are never set by a constructor and stay null until a
 * chainable setter fills them.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opens a recovery session on a savepoint of a backup in a repository. The source is the
 * transporter or agent the session serves, when it is not the repository's own transporter.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateRestoreFromBackupSessionRequest {

    private PluginBackupRepository repository;
    private String backupUuid;
    private String savepointUuid;
    private TransporterHostInfo source;
    /**
     * Not set by either constructor.
     */
    private String sessionUuid;
    private TransporterHostInfo proxyTransporterHostInfo;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;

    /**
     * Delegates with a null source, which leaves the session to the repository's own transporter.
     */
    public CreateRestoreFromBackupSessionRequest(PluginBackupRepository repository, String backupUuid,
            String savepointUuid) {
        this(repository, backupUuid, savepointUuid, null);
    }

    public CreateRestoreFromBackupSessionRequest(PluginBackupRepository repository, String backupUuid, String savepointUuid,
                                                 TransporterHostInfo source) {
        this.repository = repository;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
        this.source = source;
    }
}
