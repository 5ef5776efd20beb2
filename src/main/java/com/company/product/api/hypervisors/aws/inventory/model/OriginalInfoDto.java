/*
 * Plain value holder that AmiExtendedNodeInfo references through originalInfo. The nine-argument
 * constructor sets every field in declaration order, and the no-argument one leaves them all null
 * for the chained setters.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OriginalInfoDto {

    private Long id;

    private String name;

    private String luVid;

    private String vid;

    private String keyPairVid;

    private String subnetVid;

    private String availabilityZoneVid;

    private String instanceType;

    /**
     * Kept as one String, whereas Ec2InstanceExtendedNodeInfo keeps its security group ids as a
     * List<String>.
     */
    private String securityGroupVids;

    public OriginalInfoDto() {
    }

    public OriginalInfoDto(Long id, String name, String luVid, String vid, String keyPairVid, String subnetVid, String availabilityZoneVid, String instanceType, String securityGroupVids) {
        this.id = id;
        this.name = name;
        this.luVid = luVid;
        this.vid = vid;
        this.keyPairVid = keyPairVid;
        this.subnetVid = subnetVid;
        this.availabilityZoneVid = availabilityZoneVid;
        this.instanceType = instanceType;
        this.securityGroupVids = securityGroupVids;
    }
}
