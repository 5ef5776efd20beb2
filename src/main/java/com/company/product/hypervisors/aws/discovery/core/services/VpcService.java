/*
 * Reads stored VPCs through the shared resolver, all those of a region or the one with a given VPC
 * id in a region; every failure is rethrown as VpcServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.VpcServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored VPCs.
 */
@Service("AwsVpcService")
public class VpcService {

    @Autowired
    private GenericResolver gr;

    public List<Vpc> getByRegion(Region region) throws VpcServiceException {
        try {
            return gr.getMultipleByAttribute(Vpc.class, null, "region", region);
        } catch (Throwable t) {
            throw new VpcServiceException(t);
        }
    }

    public Vpc getByVpcIdAndRegion(String vpcId, Region region) throws VpcServiceException {
        try {
            // Both vpcId and region must match, so the same VPC id in another region is not
            // returned.
            return gr.getSingleByAttribute(Vpc.class, null, "vpcId", vpcId, "region", region);
        } catch (Throwable t) {
            // Errors as well as exceptions are wrapped here.
            throw new VpcServiceException(t);
        }
    }
}
