package com.company.product.hypervisors.s3compatible.discovery.core.util;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter(onMethod = @__(@Generated))
@Getter(onMethod = @__(@Generated))
@Accessors(chain = true)
public class S3CompatibleComparedContext {
    private S3CompatibleDiscoveryContext insertContext;
    private S3CompatibleDiscoveryContext updateContext;
    private S3CompatibleDiscoveryContext deleteContext;
}
