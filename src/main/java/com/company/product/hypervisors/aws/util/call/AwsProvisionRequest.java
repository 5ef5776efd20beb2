/*
 * Lombok request holder with chained setters describing one EC2 launch; toString leaves out the
 * account info and the progress listener. checkStopped lets the launching code test for a stop
 * request and go on to report progress in one call.
 */
package com.company.product.hypervisors.aws.util.call;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the EC2 cloud client launches: the image and type of the instance, where it goes (zone,
 * subnet, VPC), its name and tags, and the ports and address ranges its security group opens.
 * The progress listener gets the progress of the launch and tells when to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"awsAccountInfo", "progressListener"})
public class AwsProvisionRequest {
    // Left out of toString, so the account info is never printed with the request.
    private AwsAccountInfo awsAccountInfo;
    private String imageId;
    private String instanceType;
    private String availabilityZoneId;
    private String subnetId;
    private String vpcId;
    private String instanceName;
    private Map<String, String> tags;
    /**
     * Address ranges allowed in, separated by ";".
     */
    private String inboundFilter;
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private ProgressListener progressListener;

    /**
     * The progress listener, after checking that the work was not asked to stop.
     */
    public ProgressListener checkStopped() throws ExecutionStoppedException {
        // Requires a progress listener, or this throws NullPointerException. Otherwise
        // assertNotStopped throws ExecutionStoppedException once a stop was asked, and its return
        // value is passed on for chained progress calls.
        return progressListener.assertNotStopped();
    }
}
