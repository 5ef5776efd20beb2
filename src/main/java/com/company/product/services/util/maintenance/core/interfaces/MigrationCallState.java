/*
 * Holds per-call migration state as a string-keyed map. Lombok generates a getter but no setter
 * for the final map, so callers change its contents.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class MigrationCallState {

    private final Map<String, Object> stateEntries = new HashMap<>(2);

}
