/*
 * Removal request whose action is fixed at construction; the other fields are set through chained
 * Lombok setters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes the savepoints of a target object whose uuids are listed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveSavepointRequest {

    /**
     * Final, so Lombok generates only a getter for it.
     */
    private final BackupObject.REMOVE_ACTION removeAction;
    private String targetObjectVid;
    private List<String> savePointUuid;

    public RemoveSavepointRequest(BackupObject.REMOVE_ACTION removeAction) {
        this.removeAction = removeAction;
    }
}
