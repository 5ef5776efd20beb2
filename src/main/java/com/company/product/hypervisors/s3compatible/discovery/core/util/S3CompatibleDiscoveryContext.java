package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter(onMethod = @__(@Generated))
@Getter(onMethod = @__(@Generated))
@Accessors(chain = true)
public class S3CompatibleDiscoveryContext {
    private List<S3CompatibleRegion> regions;
    private List<S3CompatibleBucket> buckets;

    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        if (buckets != null) {
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null) {
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
