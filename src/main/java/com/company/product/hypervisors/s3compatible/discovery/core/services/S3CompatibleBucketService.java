/*
 * Reads stored S3-compatible buckets by region, either for one region or for every region of a
 * discovery item. In the second case S3CompatibleRegionService first supplies that item's regions,
 * and the bucket query then filters on the whole list. Both methods turn any Throwable, Errors
 * included, into S3CompatibleBucketServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleBucketServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3CompatibleBucketService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    /**
     * Two queries run here: the regions come back ordered by Restriction.NAME_ASC_CI, and buckets
     * are then matched on their region attribute against that whole list. A failure in either
     * step, S3CompatibleRegionServiceException included, is wrapped again.
     */
    public List<S3CompatibleBucket> getByDiscoveryItem(S3CompatibleDiscoveryItem di) throws S3CompatibleBucketServiceException {
        try {
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
            return gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, "region", regions);
        } catch (Throwable t) {
            throw new S3CompatibleBucketServiceException(t);
        }
    }

    public List<S3CompatibleBucket> getByRegion(S3CompatibleRegion region) throws S3CompatibleBucketServiceException {
        try {
            // The region is replaced by what gr.reattach returns before it is used as the filter
            // value.
            region = gr.reattach(region);
            return gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new S3CompatibleBucketServiceException(t);
        }
    }
}
