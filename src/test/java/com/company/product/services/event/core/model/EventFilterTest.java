package com.company.product.services.event.core.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EventFilterTest {

    @Test
    void filterTextsAreTurnedIntoTheTypesOfTheEventFields() throws NoSuchFieldException {
        assertEquals(EventConstants.SOURCE.SETTINGS_SERVICE.ordinal(), EventFilter.SOURCE.castValue("SETTINGS_SERVICE"));
        assertEquals(InventoryTypeService.getTypeInfoFromTypeName(ResourceConstants.TYPE.JOB.getTypeName()).getTypeUuid(),
                EventFilter.RPARAM.castValue(ResourceConstants.TYPE.JOB.getTypeName()));
        assertEquals(42L, EventFilter.JOBID.castValue("42"));
        assertEquals(PlatformEventConstants.SEVERITY.WARNING, EventFilter.SEVERITY.castValue("WARNING"));
        assertEquals(true, EventFilter.DISMISSED.castValue("true"));
        assertEquals(DateTime.parse("2024-03-01T10:00:00Z"), EventFilter.ADDED.castValue("2024-03-01T10:00:00Z"));
        assertEquals("edit2", EventFilter.NAME.castValue("edit2"));

        assertThrows(IllegalArgumentException.class, () -> EventFilter.SOURCE.castValue("NO_SUCH_SOURCE"));
    }

    @Test
    void filtersAreFoundByFieldAndSortedByFieldInAnyCase() {
        assertEquals(EventFilter.USER, EventFilter.getByValue("triggeredByUserId"));
        assertEquals("triggeredByUserId", EventFilter.getSortableMap().get("triggeredbyuserid"));
        assertNull(EventFilter.getByValue("nosuch"));
    }
}
