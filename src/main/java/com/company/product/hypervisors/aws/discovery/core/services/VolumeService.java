/*
 * Reads the stored EBS volumes of one EC2 instance through the shared resolver by matching the
 * ec2Instance attribute; any failure is rethrown as VolumeServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.VolumeServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored EBS volumes.
 */
@Service("AwsVolumeService")
public class VolumeService {

    @Autowired
    private GenericResolver gr;

    public List<Volume> getByEc2Instance(Ec2Instance ec2Instance) throws VolumeServiceException {
        try {
            return gr.getMultipleByAttribute(Volume.class, null, "ec2Instance", ec2Instance);
        } catch (Throwable t) {
            // Catching Throwable wraps errors as well as runtime exceptions, so callers handle one
            // exception type.
            throw new VolumeServiceException(t);
        }
    }
}
