/*
 * Reads stored security groups through the shared resolver, either all those of a region or the
 * one with a given group id in a region. Every failure, errors included, is rethrown as
 * SecurityGroupServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored security groups.
 */
@Service("AwsSecurityGroupService")
public class SecurityGroupService {

    @Autowired
    private GenericResolver gr;

    public List<SecurityGroup> getByRegion(Region region) throws SecurityGroupServiceException {
        try {
            return gr.getMultipleByAttribute(SecurityGroup.class, null, "region", region);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    public SecurityGroup getByGroupIdAndRegion(String groupId, Region region) throws SecurityGroupServiceException {
        try {
            // Both attribute pairs must match, so a group id stored under two regions resolves to
            // the one in the region given.
            return gr.getSingleByAttribute(SecurityGroup.class, null, "groupId", groupId, "region", region);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }
}
