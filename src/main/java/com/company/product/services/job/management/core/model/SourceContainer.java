/*
 * Declares the accessors that shared code uses on any container row, whatever the action: a
 * position, a source VID and a fixed set of target settings. Each setter is typed to return
 * SourceContainer, and implementations narrow it to their own class, so chains keep the concrete
 * type.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

/**
 * Contract for a source container of a job: an inventory item chosen as a whole, whose objects
 * are taken into the job when it runs, with the targets set for them. Setters return this for
 * chaining.
 */
public interface SourceContainer extends Identifiable, HasSourceVid {

    /**
     * An Integer, so a caller that unboxes it must handle null from an unsaved or unset container.
     */
    Integer getPosition();

    SourceContainer setPosition(Integer position);

    SourceContainer setSourceVid(String sourceVid);

    /**
     * The only target held as a list; both containers here return an immutable empty list rather
     * than null.
     */
    List<String> getTargetVid();

    SourceContainer setTargetVid(List<String> targetVid);

    String getTargetInstanceType();

    SourceContainer setTargetInstanceType(String targetInstanceType);

    Boolean getLaunchIntoEc2Classic();

    SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    String getTargetPath();

    SourceContainer setTargetPath(String targetPath);

    String getTargetStorageVid();

    SourceContainer setTargetStorageVid(String targetStorageVid);

    String getTargetVmFolderVid();

    SourceContainer setTargetVmFolderVid(String targetVmFolderVid);

    String getTargetLuVid();

    SourceContainer setTargetLuVid(String targetLuVid);

    String getTargetVpcVid();

    SourceContainer setTargetVpcVid(String targetVpcVid);

    String getTargetSubnetVid();

    SourceContainer setTargetSubnetVid(String targetSubnetVid);

    String getTargetAvailabilityZoneVid();

    SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid);

    /**
     * A single String, though the name is plural.
     */
    String getTargetSecurityGroupVids();

    SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids);

    String getTargetKeyPairVid();

    SourceContainer setTargetKeyPairVid(String targetKeyPairVid);

    String getTargetInstanceAccessType();

    SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType);
}
