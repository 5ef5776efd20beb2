/*
 * Queries and edits AWS-type transporter hosts and their AWS deployment info through the resolver.
 * Queries go through find, which reads every AWS transporter that has deployment info inside one
 * read closure and keeps those a predicate accepts. Edits go through update, which reattaches the
 * host inside one write closure, applies a change, and saves the deployment info and then the
 * host. A transporter's region is its EC2 instance's region when an instance is set, and otherwise
 * the region stored in its deployment info.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the transporters that run on EC2 instances and keeps their deployment info. A
 * transporter belongs to the region of its EC2 instance, or, before the instance exists, to the
 * region it is being deployed to. Public methods wrap any failure in
 * AwsTransporterHostServiceException.
 */
@Service
public class AwsTransporterHostService {

    /**
     * Provides the read and write closures and every reattach and save in this class.
     */
    @Autowired
    private GenericResolver gr;

    public List<TransporterHost> getAwsTransporters() throws AwsTransporterHostServiceException {
        return find(th -> true);
    }

    public List<TransporterHost> getTransportersByRegion(final Region region) throws AwsTransporterHostServiceException {
        return find(th -> {
            Region thRegion = getRegion(th);
            // Hosts are matched by region id. A null region, or a transporter with no known
            // region, never matches, so a null argument yields an empty list.
            return thRegion != null && region != null && thRegion.getId().equals(region.getId());
        });
    }

    public List<TransporterHost> getTransportersByDi(final AwsDiscoveryItem di) throws AwsTransporterHostServiceException {
        return find(th -> {
            Region thRegion = getRegion(th);
            // Compares the discovery item of the transporter's region with the given item by id,
            // so any transporter in a region of that item matches, and a null item matches
            // nothing.
            return thRegion != null && di != null && thRegion.getDiscoveryItem().getId().equals(di.getId());
        });
    }

    /**
     * The transporters whose EC2 instance was running when last discovered.
     */
    public List<TransporterHost> getPoweredOnTransporters() throws AwsTransporterHostServiceException {
        return find(th -> {
            // The unchecked getAwsDeploymentInfo call relies on find dropping hosts that lack
            // deployment info; a transporter with no instance yet counts as not powered on.
            Ec2Instance instance = th.getAwsDeploymentInfo().getEc2Instance();
            return instance != null && instance.isRunning();
        });
    }

    public TransporterHost setDeploymentState(final TransporterHost th, final AwsDeploymentInfo.DEPLOYMENT_STATE state) throws AwsTransporterHostServiceException {
        return update(th, local -> local.getAwsDeploymentInfo().setDeploymentState(state));
    }

    /**
     * Records what a launch made for the transporter: the instance, which also gives the
     * transporter its address, the key pair with its private key, and the security group.
     */
    public TransporterHost updateDeploymentInfo(final TransporterHost th, final String keypairName, final String keyMaterial,
                                                final Ec2Instance ec2Instance, final String securityGroupName,
                                                final String securityGroupId) throws AwsTransporterHostServiceException {
        return update(th, local -> {
            // The passed instance is reattached inside the write closure before it is stored, and
            // its address replaces the host only when that address is not empty.
            Ec2Instance instance = gr.reattach(ec2Instance);
            local.getAwsDeploymentInfo()
                    .setEc2Instance(instance)
                    .setKeypairName(keypairName)
                    .setKeyMaterial(keyMaterial)
                    .setSecurityGroupName(securityGroupName)
                    .setSecurityGroupId(securityGroupId);
            if (!StringUtils.isEmpty(instance.getHostNameOrIp())) {
                local.setHostNoRollback(instance.getHostNameOrIp());
            }
        });
    }

    /**
     * The instance now has this type, so the edit counts as applied.
     */
    public TransporterHost setInstanceType(final TransporterHost th, final String instanceType) throws AwsTransporterHostServiceException {
        // Both fields get instanceType, so afterwards the current and previous types are equal.
        return update(th, local -> local.getAwsDeploymentInfo().setInstanceType(instanceType).setInstanceTypePrevious(instanceType));
    }

    public TransporterHost setSupport64BitAmazonEbsRepository(final TransporterHost th, final boolean support) throws AwsTransporterHostServiceException {
        return update(th, local -> local.getAwsDeploymentInfo().setSupport64BitAmazonEbsRepository(support));
    }

    /**
     * Takes the address and platform of the transporter's EC2 instance as last discovered. A
     * transporter without an instance, or an instance without an address, is left as it is.
     */
    public TransporterHost updateTransporterInfo(final TransporterHost th) throws AwsTransporterHostServiceException {
        return update(th, local -> {
            // A host without deployment info or without an instance returns here with nothing
            // changed.
            Ec2Instance instance = local.getAwsDeploymentInfo() == null ? null : local.getAwsDeploymentInfo().getEc2Instance();
            if (instance == null) {
                return;
            }
            String address = instance.getHostNameOrIp();
            // Example: when the address equals the current host nothing is written, and an empty
            // address keeps the old host.
            if (!StringUtils.isEmpty(address) && !address.equals(local.getHost())) {
                local.setHostNoRollback(address);
            }
            // The platform flag is copied on every call, even when the address stayed the same.
            local.getAwsDeploymentInfo().setIsWindowsPlatform(instance.isWindowsPlatform());
        });
    }

    private interface Change {
        void apply(TransporterHost th) throws Exception;
    }

    private TransporterHost update(final TransporterHost th, final Change change) throws AwsTransporterHostServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Edits go to the object that reattach returns, and the method returns what
                    // save gives back, so callers should keep the returned host.
                    TransporterHost local = gr.reattach(th);
                    change.apply(local);
                    gr.save(local.getAwsDeploymentInfo());
                    return (T) gr.save(local);
                }
            });
        } catch (Throwable t) {
            // Because Throwable is caught, even errors and runtime exceptions reach the caller
            // wrapped in this one checked type.
            throw new AwsTransporterHostServiceException(t);
        }
    }

    private List<TransporterHost> find(final Predicate<TransporterHost> filter) throws AwsTransporterHostServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<TransporterHost> result = new ArrayList<>();
                    for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.AWS)) {
                        // Hosts without deployment info are dropped before the filter runs, so
                        // predicates and getRegion may read it without a null check.
                        if (th.getAwsDeploymentInfo() != null && filter.test(th)) {
                            result.add(th);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Throwable t) {
            throw new AwsTransporterHostServiceException(t);
        }
    }

    private static Region getRegion(TransporterHost th) {
        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        Ec2Instance instance = deploymentInfo.getEc2Instance();
        // Example: a transporter whose instance lies in one region while its deployment info names
        // another reports the instance's region; before any instance exists, the deployment region
        // is used.
        return instance != null ? instance.getRegion() : deploymentInfo.getRegion();
    }
}
