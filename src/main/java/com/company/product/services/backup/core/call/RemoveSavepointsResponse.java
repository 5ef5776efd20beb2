/*
 * Holds the UUIDs of removed savepoints as the result of a removal call, with chaining setters.
 */
package com.company.product.services.backup.core.call;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RemoveSavepointsResponse {
    private Collection<String> removedUuids;
}
