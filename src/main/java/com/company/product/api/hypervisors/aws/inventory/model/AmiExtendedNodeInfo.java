package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.SavepointNicNode;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AmiExtendedNodeInfo {

    private List<VolumeNodeDto> disks;

    private SavepointNicNode[] nics;

    private Long size;

    private String instanceType;

    private String virtualizationType;

    private OriginalInfoDto originalInfo;
}
