package com.company.product.api.hypervisors.aws.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Ec2InstanceExtendedNodeInfo {

    private String regionVid;

    private String keyPairName;

    public Ec2InstanceExtendedNodeInfo() {
    }

    public Ec2InstanceExtendedNodeInfo(String regionVid, String keyPairName) {
        this.regionVid = regionVid;
        this.keyPairName = keyPairName;
    }
}
