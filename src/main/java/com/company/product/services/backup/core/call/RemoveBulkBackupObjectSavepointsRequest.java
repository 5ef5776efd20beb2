package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class RemoveBulkBackupObjectSavepointsRequest extends AsyncSupportedRequest {

    private final Map<BackupObject, List<Savepoint>> boSavepointsMap;
    /*

    Avoid using 'skipDependencyChecks' if you don't know what you're doing.

    If set to 'true' we won't retrieve savepoint dependencies from the other backup caches.

     */
    private final boolean skipDependencyChecks;
}
