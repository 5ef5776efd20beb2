/*
 * JPA converter that writes a list of discovery services to one text column and reads it back,
 * keeping null as null in both directions.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a list of discovery services in one column as their names joined by commas, for example
 * "EXCHANGE_ONLINE,ONE_DRIVE". A null list is stored as null and an empty one as "".
 */
@Converter
public class EnumListConverter implements AttributeConverter<List<Office365DiscoveryItem.DISCOVERY_SERVICE>, String> {

    private static final String SEPARATOR = ",";

    @Override
    public String convertToDatabaseColumn(List<Office365DiscoveryItem.DISCOVERY_SERVICE> attribute) {
        if (attribute == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Office365DiscoveryItem.DISCOVERY_SERVICE service : attribute) {
            // A separator goes only before entries after the first, so [A, B] gives "A,B" with no
            // trailing comma; a null entry would throw at name().
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(service.name());
        }
        return sb.toString();
    }

    @Override
    public List<Office365DiscoveryItem.DISCOVERY_SERVICE> convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        List<Office365DiscoveryItem.DISCOVERY_SERVICE> services = new ArrayList<>();
        // Each piece is trimmed and blank pieces are skipped, so "A, ,B" reads as [A, B] and an
        // empty column reads as an empty list.
        for (String name : dbData.split(SEPARATOR)) {
            if (!name.trim().isEmpty()) {
                // valueOf throws IllegalArgumentException for a name not in the enum, so renaming
                // a constant breaks reading rows stored under the old name.
                services.add(Office365DiscoveryItem.DISCOVERY_SERVICE.valueOf(name.trim()));
            }
        }
        return services;
    }
}
