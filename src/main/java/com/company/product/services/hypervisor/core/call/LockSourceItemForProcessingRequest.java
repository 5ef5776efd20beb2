/*
 * Parameters for locking one source object: the lock owner and reason, the object as an
 * Identifiable, and flags for exclusive locking and for binding to the thread. Lombok generates
 * both constructors, the getters and setters that return this.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class LockSourceItemForProcessingRequest {
    private LockOwner lockOwner;
    private LockingConstants.LOCK_REASON lockReason;

    // Todo: Change to SourceItem
    private Identifiable sourceObject;

    private boolean exclusive;
    private boolean bindToThread;
}
