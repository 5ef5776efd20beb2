/*
 * Looks up regions belonging to a discovery item and counts what sits under a region, delegating
 * the counts to the EC2 instance and AMI services. Every failure, including those from the
 * delegated services, is rethrown as RegionServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegionService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private AmiService amiService;

    /**
     * All regions of the item, ordered as Restriction.NAME_ASC_CI specifies.
     */
    public List<Region> get(AwsDiscoveryItem di) throws RegionServiceException {
        try {
            return gr.getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * The regionId is matched against the region's uuid within the given item.
     */
    public Region get(AwsDiscoveryItem di, String regionId) throws RegionServiceException {
        try {
            return gr.getSingleByAttribute(Region.class, null, "discoveryItem", di, "uuid", regionId);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * Adds EC2 instances and AMIs in the region; 3 instances and 2 AMIs give 5.
     */
    public int countDescendants(Region region) throws RegionServiceException {
        try {
            int total = 0;
            total += ec2InstanceService.countDescendantsByRegion(region);
            total += amiService.countDescendantsByRegion(region);
            return total;

        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * Loads a region by its numeric id.
     */
    public Region get(Long id) throws RegionServiceException {
        try {
            return gr.get(Region.class, id);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }
}
