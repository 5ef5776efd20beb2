package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode extends HypervNodeDto {

    private boolean shared;

    private boolean physical;

    public VirtualDiskNode() {
    }

    public VirtualDiskNode(boolean shared, boolean physical) {
        this.shared = shared;
        this.physical = physical;
    }
}
