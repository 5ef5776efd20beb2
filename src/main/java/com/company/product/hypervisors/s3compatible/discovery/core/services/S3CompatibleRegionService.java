/*
 * Reads the regions stored under a discovery item, either all of them or one picked by its uuid.
 * Both lookups wrap any Throwable again as S3CompatibleRegionServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleRegionServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3CompatibleRegionService {
    @Autowired
    private GenericResolver gr;

    public List<S3CompatibleRegion> get(S3CompatibleDiscoveryItem di) throws S3CompatibleRegionServiceException {
        try {
            // The result is ordered by Restriction.NAME_ASC_CI. Both bucket-related services pass
            // this list on unchanged as the region filter for bucket queries.
            return gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new S3CompatibleRegionServiceException(t);
        }
    }

    public S3CompatibleRegion get(S3CompatibleDiscoveryItem di, String regionId) throws S3CompatibleRegionServiceException {
        try {
            // This matches on both discoveryItem and uuid with no Restriction, so a regionId is
            // only looked up within the given item.
            return gr.getSingleByAttribute(S3CompatibleRegion.class, null, "discoveryItem", di, "uuid", regionId);
        } catch (Throwable t) {
            throw new S3CompatibleRegionServiceException(t);
        }
    }
}
