package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service for accessing the buckets
 */
@Service
public class BackblazeBucketService {

    /** The generic resolver which allows us to interact with the persistence layer */
    @Autowired
    private GenericResolver gr;

    /**
     * Returns all buckets for the discovery item.
     *
     * @param di the discovery item to get buckets for
     * @return the list of buckets
     * @throws BackblazeBucketServiceException if an error occurs
     */
    public List<BackblazeBucket> getByDiscoveryItem(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
        // Every failure, including an Error, is rethrown as BackblazeBucketServiceException, so
        // callers handle one checked type.
        try {
            // Matches buckets whose discoveryItem attribute equals the given item, ordered per
            // NAME_ASC_CI.
            return gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new BackblazeBucketServiceException(t);
        }
    }

}
