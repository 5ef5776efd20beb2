/*
 * Result of terminating an instance and deleting its key pair and security group. Start from
 * allPositive and clear the steps that fail; an instance made with the default constructor starts
 * with every flag false.
 */
package com.company.product.hypervisors.aws.util.call;

import lombok.Getter;

/**
 * What a termination achieved: whether the instance is terminated (and why not), and whether
 * its key pair and security group were deleted.
 */
@Getter
public class AwsTerminationResult {
    private boolean instanceTerminated;
    private String instanceNotTerminatedReason;
    private boolean keypairDeleted;
    private boolean securityGroupDeleted;

    /**
     * A result in which every step succeeded; the steps that fail then say so.
     */
    public static AwsTerminationResult allPositive() {
        AwsTerminationResult result = new AwsTerminationResult();
        result.instanceTerminated = true;
        result.keypairDeleted = true;
        result.securityGroupDeleted = true;
        return result;
    }

    /**
     * The reason is kept only on failure: setInstanceTerminated(true, "x") leaves it null, while
     * (false, "x") stores "x".
     */
    public AwsTerminationResult setInstanceTerminated(boolean instanceTerminated, String reason) {
        this.instanceTerminated = instanceTerminated;
        this.instanceNotTerminatedReason = instanceTerminated ? null : reason;
        return this;
    }

    /**
     * Returns this so several outcomes can be recorded in one chain.
     */
    public AwsTerminationResult setKeypairDeleted(boolean keypairDeleted) {
        this.keypairDeleted = keypairDeleted;
        return this;
    }

    public AwsTerminationResult setSecurityGroupDeleted(boolean securityGroupDeleted) {
        this.securityGroupDeleted = securityGroupDeleted;
        return this;
    }
}
