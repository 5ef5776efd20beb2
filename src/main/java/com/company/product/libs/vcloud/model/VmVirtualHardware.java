/*
 * Plain holder of one virtual hardware Item, every value kept as the text of its matching OVF
 * child.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One item of a VM's virtual hardware: its instance id, resource type (17 is a disk) and name.
 */
@Getter
@Setter
@ToString
public class VmVirtualHardware {

    private String instanceId;

    private String resourceType;

    private String elementName;

    private String hostResource;
}
