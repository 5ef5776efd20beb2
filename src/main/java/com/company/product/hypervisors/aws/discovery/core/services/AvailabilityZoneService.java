/*
 * Reads the stored availability zones of one region and wraps any failure in
 * AvailabilityZoneServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored availability zones.
 */
@Service("AwsAvailabilityZoneService")
public class AvailabilityZoneService {

    @Autowired
    private GenericResolver gr;

    public List<AvailabilityZone> getByRegion(Region region) throws AvailabilityZoneServiceException {
        try {
            // Returns every zone whose region attribute is the given region; null is passed as the
            // restriction, as in the other region lookups.
            return gr.getMultipleByAttribute(AvailabilityZone.class, null, "region", region);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }
}
