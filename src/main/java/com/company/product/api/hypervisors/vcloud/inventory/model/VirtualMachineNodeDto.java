package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {

    private String powerState;

    private Void hostLid;

    private int socketCount;

    private String hostVid;

    private Void value4;

    private Set<String> lids;

    private Void template;

    private boolean windowsPlatform;

    private String notSupportedReason;

    private String warningReason;

    private String replicationState;

    private boolean value11;

    private String osType;

    private String storageProfileVid;

    private String vappVid;

    private String vdcVid;

    public VirtualMachineNodeDto() {
    }

    public VirtualMachineNodeDto(String powerState, Void hostLid, int socketCount, String hostVid, Void value4, Set<String> lids, Void template, boolean windowsPlatform, String notSupportedReason, String warningReason, String replicationState, boolean value11, String osType, String storageProfileVid, String vappVid, String vdcVid) {
        this.powerState = powerState;
        this.hostLid = hostLid;
        this.socketCount = socketCount;
        this.hostVid = hostVid;
        this.value4 = value4;
        this.lids = lids;
        this.template = template;
        this.windowsPlatform = windowsPlatform;
        this.notSupportedReason = notSupportedReason;
        this.warningReason = warningReason;
        this.replicationState = replicationState;
        this.value11 = value11;
        this.osType = osType;
        this.storageProfileVid = storageProfileVid;
        this.vappVid = vappVid;
        this.vdcVid = vdcVid;
    }
}
