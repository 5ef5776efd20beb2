/*
 * Stand-in for com.vmware.pbm.ArrayOfAnyType (the vSphere Storage Policy Based Management (SPBM)
 * API model, which no registry serves). A list of values of any type.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ArrayOfAnyType {

	private List<Object> anyType = new ArrayList<>();
}
