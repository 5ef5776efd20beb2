/*
 * Stand-in for com.vmware.vim25.VirtualNVDIMMController (a vSphere 6.7 device type that the served
 * yavijava jar lacks): the controller that virtual NVDIMM modules hang on.
 */
package com.vmware.vim25;

public class VirtualNVDIMMController extends VirtualController {
}
