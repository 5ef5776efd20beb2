/*
 * Reads the stored network interfaces of one EC2 instance through the shared resolver by matching
 * the ec2Instance attribute, and gives callers only its own exception type.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.NetworkInterfaceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored network interfaces.
 */
@Service("AwsNetworkInterfaceService")
public class NetworkInterfaceService {

    @Autowired
    private GenericResolver gr;

    public List<NetworkInterface> getByEc2Instance(Ec2Instance ec2Instance) throws NetworkInterfaceServiceException {
        try {
            return gr.getMultipleByAttribute(NetworkInterface.class, null, "ec2Instance", ec2Instance);
        } catch (Throwable t) {
            // Catching Throwable means errors as well as runtime exceptions reach callers only as
            // NetworkInterfaceServiceException.
            throw new NetworkInterfaceServiceException(t);
        }
    }
}
