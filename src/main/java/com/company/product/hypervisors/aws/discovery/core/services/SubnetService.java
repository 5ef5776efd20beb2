/*
 * Reads stored subnets by VPC, by subnet id within a VPC, or as the product-created one of a
 * region, and creates the product's own network on demand. Creation runs in a fixed order: the
 * cloud client builds the network, discovery reads back the new VPC and subnet, and a single
 * resolver write links and stores them. Every failure is rethrown as SubnetServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored subnets, and makes the network the product deploys its transporters into
 * when the user lets it configure one.
 */
@Service("AwsSubnetService")
public class SubnetService {

    @Autowired
    private GenericResolver gr;

    /**
     * Discovery alerter handed to the discovery helpers while the new VPC and subnet are read
     * back.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public List<Subnet> getByVpc(Vpc vpc) throws SubnetServiceException {
        try {
            return gr.getMultipleByAttribute(Subnet.class, null, "vpc", vpc);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * The subnets of all the VPCs in one query; none for an empty list.
     */
    public List<Subnet> getByVpc(List<Vpc> vpcs) throws SubnetServiceException {
        try {
            return gr.getMultipleByAttribute(Subnet.class, null, "vpc", vpcs);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    public Subnet getBySubnetIdAndVpc(String subnetId, Vpc vpc) throws SubnetServiceException {
        try {
            // Both subnetId and vpc must match, so a subnet id is resolved only within the given
            // VPC.
            return gr.getSingleByAttribute(Subnet.class, null, "subnetId", subnetId, "vpc", vpc);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * A subnet the product created in the region, or null.
     */
    public Subnet getProductCreatedByRegion(Region region) throws SubnetServiceException {
        try {
            // The alias restriction on vpc is what the dotted vpc.region attribute filters
            // through; only subnets flagged createdByProduct count.
            List<Subnet> subnets = gr.getMultipleByAttribute(Subnet.class, Restriction.withAlias("vpc"),
                    "vpc.region", region, "createdByProduct", Boolean.TRUE);
            // Several matches return the first one the resolver lists, e.g. two product subnets in
            // one region give the first; none gives null.
            return subnets.isEmpty() ? null : subnets.get(0);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Creates the product's VPC and public subnet in the region through the cloud client, then
     * discovers and stores both, so the deployment can use the subnet before the next refresh.
     */
    public Subnet createProductSubnet(AwsDiscoveryItem di, Region region, AwsEc2Cloud awsEc2Cloud) throws SubnetServiceException {
        try {
            // The pair holds the new VPC id first and the subnet id second, as the two discover
            // calls below use them.
            final Pair<String, String> network = awsEc2Cloud.createProductNetwork();
            // One timestamp is shared, so the VPC and the subnet carry the same discovery time.
            final DateTime now = DatetimeUtils.getCurrentDatetime();

            final Vpc vpc = DiscoveryUtils.discoverVpc(di, region.getUuid(), network.getOne(), now, alerter);
            final Subnet subnet = DiscoveryUtils.discoverSubnet(di, region.getUuid(), network.getTwo(), now, alerter);
            // Either lookup coming back null stops the method before anything is stored; the
            // IllegalStateException is wrapped by the catch below like any other failure.
            if (vpc == null || subnet == null) {
                throw new IllegalStateException("The created network is not found: " + network.getOne() + ", " + network.getTwo());
            }

            // The VPC is saved before the subnet points to it, and the region is reattached
            // through the resolver rather than set as passed in.
            gr.write(() -> {
                vpc.setRegion(gr.reattach(region));
                gr.save(vpc);
                subnet.setVpc(vpc);
                gr.save(subnet);
            });
            return subnet;
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }
}
