package com.company.product.services.event.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Numbers of the stored events for a support bundle.
 */
@Data
@Accessors(chain = true)
public class EventSupportData {

    /**
     * Open events and alarms by type.
     */
    private Map<String, Long> countByType = new LinkedHashMap<>();
    /**
     * Open events and alarms by source.
     */
    private Map<String, Long> countBySource = new LinkedHashMap<>();
    /**
     * Open alarms by severity.
     */
    private Map<String, Long> alarmCountBySeverity = new LinkedHashMap<>();
    /**
     * All events by name.
     */
    private Map<String, Long> countByName = new LinkedHashMap<>();
}
