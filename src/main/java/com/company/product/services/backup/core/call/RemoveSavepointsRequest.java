/*
 * Holds a request to remove savepoints from a backup object, with the removal action fixed at
 * construction. The setters chain by returning the request.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RemoveSavepointsRequest extends AsyncSupportedRequest {
    @Setter
    private BackupObject bo;
    @Setter
    private List<Savepoint> spList;
    @Getter
    private final BackupObject.REMOVE_ACTION removeAction;

    /**
     * True only when the backup object is set and the savepoint list is non-null and non-empty.
     * The removal action is not checked.
     */
    public boolean isValid() {
        return spList != null && !spList.isEmpty() && bo != null;
    }
}
