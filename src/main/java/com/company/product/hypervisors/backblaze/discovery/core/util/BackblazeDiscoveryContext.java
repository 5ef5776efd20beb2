/*
 * Holds a list of Backblaze buckets and turns it into the same type-to-ids shape that the removal
 * filter's plan uses: one entry under the bucket type, holding the set of bucket ids. Lombok
 * generates chained setters, so setBuckets returns the context.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The buckets of a Backblaze account, as discovered or as stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackblazeDiscoveryContext {
    private List<BackblazeBucket> buckets;

    /**
     * The bucket ids under the bucket type; a null list leaves the type out.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        // Duplicate ids collapse into one set entry, and an empty list still yields the key with
        // an empty set.
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(1);
        if (buckets != null) {
            map.put(BackblazeConstants.TYPE.BACKBLAZE_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
