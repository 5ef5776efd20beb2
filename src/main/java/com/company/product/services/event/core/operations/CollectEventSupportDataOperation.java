/*
 * Builds an EventSupportData by copying four count queries of EventDataMiningService into its
 * maps. Each row is an Object array of a key and a count: keys become strings, counts become
 * Longs, and source ordinals are turned back into enum names. The maps keep insertion order, so
 * the result lists keys in the order the queries return them.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.CountHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Counts the stored events of the current tenant for a support bundle.
 */
@Component
public class CollectEventSupportDataOperation {

    @Autowired
    private EventDataMiningService eventDataMiningService;

    public EventSupportData run() throws EventServiceException {
        EventSupportData data = new EventSupportData();
        for (Object[] row : eventDataMiningService.getCountByType()) {
            // A null key becomes the text "null", and a repeated key keeps the later count.
            data.getCountByType().put(String.valueOf(row[0]), toLong(row[1]));
        }
        for (Object[] row : eventDataMiningService.getCountBySource()) {
            data.getCountBySource().put(sourceName(row[0]), toLong(row[1]));
        }
        CountHolder alarms = eventDataMiningService.getCountByAlarmSeverity().getStats();
        // Always in the order ERROR, WARNING, INFO, read from the holder's three getters.
        data.getAlarmCountBySeverity().put("ERROR", alarms.getError());
        data.getAlarmCountBySeverity().put("WARNING", alarms.getWarning());
        data.getAlarmCountBySeverity().put("INFO", alarms.getInfo());
        List<Object[]> names = eventDataMiningService.getDistinctEventNames(null, false);
        for (Object[] row : names) {
            data.getCountByName().put(String.valueOf(row[0]), toLong(row[1]));
        }
        return data;
    }

    private static String sourceName(Object source) {
        if (source instanceof Number) {
            int ordinal = ((Number) source).intValue();
            // An ordinal outside SOURCE_VALUES, for example 99 when there are fewer values, falls
            // through to its plain number.
            if (ordinal >= 0 && ordinal < EventConstants.SOURCE_VALUES.length) {
                return EventConstants.SOURCE_VALUES[ordinal].name();
            }
        }
        return String.valueOf(source);
    }

    private static Long toLong(Object value) {
        // Any Number type is widened to long; anything else, including null, gives null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
