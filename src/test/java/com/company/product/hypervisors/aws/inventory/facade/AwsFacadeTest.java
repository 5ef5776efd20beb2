/*
 * Calls the AWS management facades through RunningProgram.call as the administrator. Each call is
 * expected to be refused with a given message, because its arguments name regions or fields the
 * program does not have.
 */
package com.company.product.hypervisors.aws.inventory.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;

/**
 * The AWS inventory, encryption and transporter jobs through the running program's router. No facade of
 * this program discovers an AWS account, so no region is there: each job refuses the region it is given, and
 * the deployment of a transporter the missing description, which its host must have.
 */
class AwsFacadeTest {

    @Test
    void aKeyPairNeedsARegionThatIsThere() throws Exception {
        // The region is named by the item id "AWS_REGION-999", which the refusal quotes back.
        assertRefused(call("AwsInventoryManagement", "createKeyPair", "[\"AWS_REGION-999\",\"key-a\"]"), "Item AWS_REGION-999 no longer exists");
    }

    @Test
    void aKmsKeyNeedsTheNumberOfARegion() throws Exception {
        // regionId must be a number, so "first" fails to parse. The Java literal expects the
        // quotes escaped as the JSON answer carries them: For input string: \"first\".
        assertRefused(call("AwsEncryptionManagement", "generateKmsKey", "[{\"regionId\":\"first\",\"alias\":\"key-a\"}]"), "For input string: \\\"first\\\"");
    }

    @Test
    void defaultTransportersNeedARegionThatIsThere() throws Exception {
        // The argument is a list holding a list of deployment entries; region 999 is not there.
        assertRefused(call("AwsTransporterManagement", "deployDefaultTransporters", "[[{\"regionId\":999,\"deployLinuxTransporter\":true}]]"),
                "The item is not found.");
    }

    @Test
    void aTransporterToDeployNeedsADescription() throws Exception {
        // The deployment lacks a description, and the refusal names the
        // TransporterHost.description field.
        assertRefused(call("AwsTransporterManagement", "deploy", "[{\"name\":\"aws-transporter\",\"port\":9000,\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,"
                + "\"loadFactor\":10,\"additionalLoadFactor\":0,\"loggingLevel\":\"AUTO\",\"awsDeploymentInfo\":{\"operationMode\":\"PUBLIC\"}}]"), "TransporterHost.description");
    }
}
