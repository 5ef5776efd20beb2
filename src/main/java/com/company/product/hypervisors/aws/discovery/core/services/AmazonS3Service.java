/*
 * Reads stored Bucket rows, either for one region or for every region of a discovery item, and
 * wraps any failure in AmazonS3BucketServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored S3 buckets.
 */
@Service
public class AmazonS3Service {

    @Autowired
    private GenericResolver gr;

    public List<Bucket> getByRegion(Region region) throws AmazonS3BucketServiceException {
        try {
            // Matches buckets whose region attribute is the given region; null is passed as the
            // restriction.
            return gr.getMultipleByAttribute(Bucket.class, null, "region", region);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }

    /**
     * The buckets of every region of the account.
     */
    public List<Bucket> getByDiscoveryItem(AwsDiscoveryItem di) throws AmazonS3BucketServiceException {
        try {
            // The region alias lets the filter follow the path region.discoveryItem, so buckets
            // are matched through their region's discovery item rather than through a field of
            // their own.
            return gr.getMultipleByAttribute(Bucket.class, Restriction.withAlias("region"), "region.discoveryItem", di);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
}
